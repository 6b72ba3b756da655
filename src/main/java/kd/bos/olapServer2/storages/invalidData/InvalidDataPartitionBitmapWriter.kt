/*
 * Marks, per partition, the rows that fail the cube's valid filters in an invalid-data bitmap.
 * setBitMap walks the partition workspaces, skips empty or excluded ones and submits one pool task
 * per remaining partition. Each task opens a mutable bitmap under a lock and calls setBitmap,
 * which reads the needed dimension columns under the partition's read lock and sets a bit for each
 * failing row. An optional monitor records each partition's row count and temporary bitmap.
 */
package kd.bos.olapServer2.storages.invalidData

import java.util.BitSet

import kd.bos.olapServer2.common.DefaultThreadPoolExecutor
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapX
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.BatchGetDimensionKeysReader
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.storages.UnMarkDimensionKeys
import kd.bos.olapServer2.collections.BatchGetImmutableListInt

class InvalidDataPartitionBitmapWriter(private val cubeWorkspace: CubeWorkspace, private val monitor: InvalidDataRowCountMonitor?) :
    IInvalidDataBitmapWriter {
    /**
     * Without a monitor the bitmap is created as formal; with one, the monitor's flush later
     * renames its workspaces to formal.
     */
    private val isFormal = monitor == null

    override fun setBitMap(tmpCube: Cube, skipPartitions: BitSet) {
        // Runs the filter checks before any task is queued; the returned filter is not used here.
        InvalidDataBitmapWriter.checkValidFilter(tmpCube)

        DefaultThreadPoolExecutor("InvalidDataPartitionBitmapWriter").use {
            for (subWorkspace in cubeWorkspace.partitionWorkspacesWithOutCache) {
                require(subWorkspace is PartitionCubeWorkspace) { "error,must be PartitionCubeWorkspace." }
                val rowCount = subWorkspace.rowCount
                // Registered before the skip test, so the monitor holds one entry per partition in
                // iteration order, even for empty or skipped partitions.
                val invalidDataBuildWorkspace = monitor?.addWorkspace(subWorkspace, rowCount)
                // A partition with no rows, or whose id bit is set in skipPartitions, gets no task
                // and its bitmap is left untouched.
                if (rowCount == 0L || skipPartitions[subWorkspace.partitionItem.id]) {
                    continue
                }

                it.submit {
                    val partitionDimensions = subWorkspace.partitionItem.markDimensionsAndMembers.map { pair -> pair.first.name }
                    // Only dimensions outside the partition's marked dimensions need reading from
                    // storage.
                    val relativeDimNames = getRelativeDimensionName(tmpCube, partitionDimensions)
                    InvalidDataBitmapWriter.createMutableBitmapWithLock(subWorkspace, isFormal) { mutableBitmap ->
                        monitor?.updateTmpBitmap(invalidDataBuildWorkspace, mutableBitmap)
                        setBitmap(subWorkspace, mutableBitmap, tmpCube, relativeDimNames)
                    }
                }
            }
        }
    }

    /**
     * An oldRowCount of -1 scans every row; any other value starts the scan at that row index, so
     * only rows added since then are checked.
     */
    fun setBitmap(
        subWorkspace: PartitionCubeWorkspace,
        mutableBitmap: MutableBitmapX,
        tmpCube: Cube,
        relativeDimNames: Set<String>,
        oldRowCount: Long = -1L
    ) {
        val validFilter = InvalidDataBitmapWriter.checkValidFilter(tmpCube)
        val batchList = ArrayList<BatchGetImmutableListInt>()
        subWorkspace.dataLock.readLock.use {
            for (dimensionName in relativeDimNames) {
                val cubeMainMetadata = subWorkspace.resourcePool.sharedResource.cubeMainMetadata
                val dimension = tmpCube.dimensions[dimensionName]
                val listInt =
                    subWorkspace.resourcePool.dataStorage.createImmutableListInt(dimension, cubeMainMetadata.splitCount, cubeMainMetadata.rowCount)
                // Each column is paired with the dimension's position in the partition metadata,
                // so the reader puts its keys in the right slot.
                batchList.add(BatchGetImmutableListInt(subWorkspace.metadata.dimensions[dimension.name].position, listInt))
            }

            val reader = BatchGetDimensionKeysReader(subWorkspace.metadata, subWorkspace.rowCount, batchList.toTypedArray())
            if (oldRowCount != -1L) {
                //增量删除时就需要从上次的行开始
                reader.position(oldRowCount)
            }

            val bitmap = mutableBitmap.createBitList()
            while (reader.next()) {
                // Combines the row's keys with the partition's marked members, so the filter sees
                // a full key set.
                val unMarkKeys = UnMarkDimensionKeys(tmpCube, subWorkspace.partitionItem, reader.current)
                if (!validFilter.match(unMarkKeys)) {
                    // Bits are only set, never cleared, so rows marked earlier stay marked.
                    bitmap[reader.currentIndex] = true
                }
            }

            bitmap.flush()
        }
    }

    /**
     * Example: filters on A, B and C with partition dimensions [B] give {A, C}; repeated filter
     * dimensions collapse in the set, and no filters give an empty set.
     */
    fun getRelativeDimensionName(tmpCube: Cube, partitionDimensions: List<String>): Set<String> {
        val dimensionNames = HashSet<String>()
        for (filter in tmpCube.validFilterCollection) {
            if (!partitionDimensions.contains(filter.dimension.name)) {
                dimensionNames.add(filter.dimension.name)
            }
        }
        return dimensionNames
    }
}
