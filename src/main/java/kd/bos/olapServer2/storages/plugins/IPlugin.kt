package kd.bos.olapServer2.storages.plugins

/**
 * A plugin is kept in a PluginCollection under its key.
 */
interface IPlugin {
    fun getKey(): Any?
}
