/*
 * Rebuilds temporary valid-data bitmaps for each partition of a partitioned cube, rewriting only
 * partitions whose row count the shared monitor reports as changed. setBitMap delegates to an
 * InvalidDataPartitionBitmapWriter built over the same monitor, so both paths use one set of
 * per-partition records. refreshSetBitMap either refills a partition's existing temporary bitmap,
 * passing along its old row count, or creates and registers a first temporary bitmap. flush and
 * close hand off to the monitor.
 */
package kd.bos.olapServer2.storages.invalidData

import java.util.BitSet

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

public class InvalidDataPartitionBitmapRefreshWriter(
    private val cubeWorkspace: CubeWorkspace, private val monitor: InvalidDataRowCountMonitor
) : IInvalidDataBitmapRefreshWriter {
    private val monitorWriter = InvalidDataPartitionBitmapWriter(cubeWorkspace, monitor)

    override fun setBitMap(tmpCube: Cube, skipPartitions: BitSet) {
        monitorWriter.setBitMap(tmpCube, skipPartitions)
    }

    override fun refreshSetBitMap(tmpCube: Cube) {
        InvalidDataBitmapWriter.checkValidFilter(tmpCube)
        // A partition's position in this list is its key in the monitor.
        for ((index, item) in cubeWorkspace.partitionWorkspacesWithOutCache.withIndex()) {
            val subWorkspace = item
            // A partition that is not a PartitionCubeWorkspace throws IllegalArgumentException.
            require(subWorkspace is PartitionCubeWorkspace)
            // A partition with 0 rows is skipped before isChange is called.
            val newRowCount = subWorkspace.rowCount
            //没有数据的分区跳过。
            if (newRowCount > 0 && monitor.isChange(index, newRowCount)) {
                val invalidDataBuildWorkspace = monitor.getWorkspace(index)
                // The monitor's record for this index must wrap this exact partition object,
                // checked by identity.
                require(invalidDataBuildWorkspace.workspace === subWorkspace) { "Failed requirement." }
                val tmpBitmap = invalidDataBuildWorkspace.tmpBitmap
                val oldRowCount = invalidDataBuildWorkspace.rowCount
                val partitionDimensions = subWorkspace.partitionItem.markDimensionsAndMembers.map { it.first.name }
                //计算出，分区字段在<符合规则>位图草稿中对应的名称。
                val relativeDimNames = monitorWriter.getRelativeDimensionName(tmpCube, partitionDimensions);
                if (tmpBitmap != null) {
                    // An existing temporary bitmap requires a positive recorded count, which is
                    // passed on to setBitmap.
                    require(oldRowCount > 0) { "Failed requirement." };
                    monitorWriter.setBitmap(subWorkspace, tmpBitmap, tmpCube, relativeDimNames, oldRowCount);
                } else {
                    // With no temporary bitmap, the recorded count must be 0.
                    require(oldRowCount == 0L) { "Failed requirement." };
                    // The new bitmap is stored in the monitor first, then filled through the
                    // setBitmap overload that takes no old row count.
                    val newBitmap = InvalidDataBitmapWriter.createMutableBitmap(subWorkspace, false)
                    //首次为该分区创建临时位图。
                    monitor.updateTmpBitmap(invalidDataBuildWorkspace, newBitmap);
                    monitorWriter.setBitmap(subWorkspace, newBitmap, tmpCube, relativeDimNames);
                }
            }
        }
    }

    override fun flush() {
        monitor.flush()
    }

    override fun close() {
        monitor.close()
    }
}
