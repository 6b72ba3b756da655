package kd.bos.olapServer2.storages.plugins

/**
 * A plugin is kept in a PluginCollection under its key.
 */
interface IPlugin {
    fun getKey(): Any?

    /**
     * Called by the PluginCollection once the plugin is constructed and kept.
     */
    fun onAdded() {
    }
}
