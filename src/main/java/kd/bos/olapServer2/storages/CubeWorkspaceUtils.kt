/*
 * Extension helpers over a CubeWorkspace's partition workspaces. They iterate base partitions,
 * take a per-partition snapshot of row counts, and cancel DSCacheIncrement and DSCacheRebuild
 * tasks for every partition or for one partition.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.asyncTasks.TaskType
import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItemCollection
import kd.bos.olapServer2.metadata.partitions.PartitionItemCollection

internal object CubeWorkspaceUtils {
    // 获取基准数据包
    val CubeWorkspace.basePartitions: Iterator<PartitionCubeWorkspace>
        get() {
            val c = metadata
            val ws = partitionWorkspaces
            // The iterator is lazy: metadata and partitionWorkspaces are read when the getter
            // runs, but filtering happens as the caller advances.
            return iterator {
                ws.forEach { //遍历数据包
                    if (it is PartitionCubeWorkspace && c.isBasePartition(it.partitionItem)) {
                        yield(it)
                    }
                }
            }
        }

    val CubeWorkspace.partitionRowSizeSnapshot get() = run {
        // One slot per partition item, indexed by item id; an unpartitioned cube gets a single
        // slot.
        val result: LongArray = when (metadata.partitionItems) {
            is PartitionItemCollection<*> -> LongArray(metadata.partitionItems.size)
            is EmptyPartitionItemCollection -> LongArray(1)
            else -> throw RuntimeException()
        }

        partitionWorkspaces.forEach {
            // Example: with three partition items, a partition workspace whose item id is 2 writes
            // result[2], while a BasicCubeWorkspace always writes slot 0.
            when (it) {
                is BasicCubeWorkspace -> result[0] = it.rowCount
                is PartitionCubeWorkspace -> result[it.partitionItem.id] = it.rowCount
                else -> throw RuntimeException()
            }
        }
        result
    }

    fun CubeWorkspace.cancelAllDSTask() {
        // Cancellation is keyed by partition item id, once for each item in the metadata.
        metadata.partitionItems.forEach {
            taskCenter.cancelTask(it.id) { it.type == TaskType.DSCacheIncrement || it.type == TaskType.DSCacheRebuild }
        }
    }

    fun CubeWorkspace.cancelPartitionDSTask(partitionId: Int) {
        taskCenter.cancelTask(partitionId) { it.type == TaskType.DSCacheIncrement || it.type == TaskType.DSCacheRebuild }
    }
}
