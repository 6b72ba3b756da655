/*
 * Clears the dynamic-calc-and-stored cache of a cube workspace. A ClearDSCacheEvent is raised
 * through the metadata storage, and the cleaner then busy-waits until the task center has no
 * tasks. After that it reloads the workspace proxy, deletes the directories the event reported,
 * and reloads the proxy again. cleanAll first cancels all DS tasks and then clears every base
 * partition.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.metadata.events.ClearDSCacheEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspaceUtils

internal class DSCacheCleaner(private val cubeWorkspace: CubeWorkspace) {

    fun cleanAll() {
        with(CubeWorkspaceUtils) { cubeWorkspace.cancelAllDSTask() }
        clean(cubeWorkspace.metadata.basePartitionItems)
    }

    fun clean(basePartitionItems: List<IPartitionItem>) {
        // An empty list does nothing: there is no event, no wait and no reload.
        if (basePartitionItems.isNotEmpty()) {

            val clearDSCacheEvent = ClearDSCacheEvent(cubeWorkspace.metadata, basePartitionItems)
            cubeWorkspace.metadataStorage.invokeEvent(clearDSCacheEvent)

            // 等待元数据事件流程结束，直到cubeWorkspace没有执行中的任务再向下执行
            while (cubeWorkspace.taskCenter.taskCount != 0) {
                // Polls once per millisecond, with no timeout.
                Thread.sleep(1)
            }

            cubeWorkspace.reloadCubeWorkspaceProxy()
            //cleanup presistence
            val deleteDirs = clearDSCacheEvent.deleteDirs
            // When deleteDirs is null nothing is deleted. A failed delete makes require throw
            // IllegalArgumentException, and the final reload is then skipped.
            deleteDirs?.forEach { dir ->
                require(dir.deleteRecursively())
            }

            //clear Memory
            cubeWorkspace.reloadCubeWorkspaceProxy()
        }
    }
}
