/*
 * Carries, to each cube workspace loading handler, the plugin context of that cube.
 */
package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.common.EventArgs

class CubeWorkspaceEventArgs(val context: CubeWorkspacePluginContext) : EventArgs()
