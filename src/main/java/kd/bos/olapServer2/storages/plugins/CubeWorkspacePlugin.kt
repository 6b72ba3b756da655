package kd.bos.olapServer2.storages.plugins

import java.io.Closeable

/**
 * A plugin of one cube workspace; it lives as long as the loaded workspace and is closed with it.
 */
abstract class CubeWorkspacePlugin(val context: CubeWorkspacePluginContext) : IPlugin, Closeable {
    override fun close() {
    }
}
