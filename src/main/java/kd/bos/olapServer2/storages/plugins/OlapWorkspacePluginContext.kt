package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * What the plugins of the database see of the olap workspace.
 */
class OlapWorkspacePluginContext(val olapWorkspace: OlapWorkspace) {
    /**
     * Raised for each cube workspace that is loaded, before it is handed out.
     */
    val cubeWorkspaceLoading: EventHandlerList<OlapWorkspacePluginContext, CubeWorkspaceEventArgs>
        get() = olapWorkspace.cubeWorkspaceLoading
}
