package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * What the plugins of one cube see of their cube workspace.
 */
class CubeWorkspacePluginContext(val cubeWorkspace: CubeWorkspace) {
    val cubeId: Int
        get() = cubeWorkspace.cubeId

    /**
     * Raised for each input row writer that the cube creates, before its observer is built.
     */
    val inputRowWriterCreating: EventHandlerList<CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs>
        get() = cubeWorkspace.inputRowWriterCreating
}
