package kd.bos.olapServer2.storages.plugins

import java.io.Closeable

import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * A plugin of the olap workspace that gives each loaded cube workspace a cube plugin of type T,
 * created by createCubePlugin and kept under getCubePluginKey().
 *
 * @param applyToLoadedCubes when true, the cubes already loaded get their cube plugin at once;
 * otherwise only the cubes loaded from now on get one.
 */
abstract class OlapWorkspaceBasicPlugin<T : CubeWorkspacePlugin>(
    val context: OlapWorkspacePluginContext,
    private val applyToLoadedCubes: Boolean
) : IPlugin, Closeable {

    private val onCubeWorkspaceLoading: (OlapWorkspacePluginContext, CubeWorkspaceEventArgs) -> Unit = { _, e ->
        register(e.context.cubeWorkspace)
    }

    /**
     * Runs once the subclass is fully constructed, since createCubePlugin reads its fields.
     */
    override fun onAdded() {
        context.cubeWorkspaceLoading += onCubeWorkspaceLoading
        if (applyToLoadedCubes) {
            for (cubeWorkspace in context.olapWorkspace.loadedWorkspaces) {
                register(cubeWorkspace)
            }
        }
    }

    abstract fun getCubePluginKey(): Any

    abstract fun createCubePlugin(context: CubeWorkspacePluginContext): T

    private fun register(cubeWorkspace: CubeWorkspace) {
        cubeWorkspace.plugins.getOrCreate(getCubePluginKey()) { createCubePlugin(it) }
    }

    override fun close() {
        context.cubeWorkspaceLoading -= onCubeWorkspaceLoading
    }
}
