/*
 * Rebuilds a cube workspace as a pure delete. Pending DS cache tasks for the source are removed
 * before the rebuild. After it, the DS cache of the cube found under the source's name is cleared.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheCleaner
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder

internal class DeleteAllDataCubeWorkspaceRebuilder(
    olapWorkspace: OlapWorkspace,
    source: CubeWorkspace
) : CubeWorkspaceRebuilder(olapWorkspace, source) {

    /**
     * Writes nothing, so no source data is copied to the target.
     */
    override fun writeToTarget() {
        // 只删除，无需写数据
    }

    override fun beforeRebuild() {
        DSCacheRebuilder.removeAllTasks(source)
    }

    override fun endRebuild() {
        // 删除时清空dscache
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(source.metadata.name)
        DSCacheCleaner(cubeWorkspace).cleanAll()
    }

}
