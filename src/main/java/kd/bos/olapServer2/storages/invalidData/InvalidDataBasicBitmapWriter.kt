/*
 * Builds the invalid-data bitmap for the basic partition of a cube workspace: each row whose
 * dimension keys fail the filter cube's valid filter gets its bit set. With a monitor, the row
 * count and bitmap are recorded so a refresh writer can extend them later. Without one, the bitmap
 * is created as formal. The caller picks the mode by passing or omitting the monitor.
 */
package kd.bos.olapServer2.storages.invalidData

import java.util.BitSet

import kd.bos.olapServer2.collections.BatchGetImmutableListInt
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapX
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.BatchGetDimensionKeysReader
import kd.bos.olapServer2.storages.BasicCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace

class InvalidDataBasicBitmapWriter(
    cubeWorkspace: CubeWorkspace,
    /**
     * 范例中monitor==null的情况对应的就是正式写数据时候的处理
     */
    private val monitor: InvalidDataRowCountMonitor?
) : IInvalidDataBitmapWriter {
    private val isFormal: Boolean
    val basicCubeWorkspace: BasicCubeWorkspace
    override fun setBitMap(tmpCube: Cube, skipPartitions: BitSet) {
        InvalidDataBitmapWriter.checkValidFilter(tmpCube)
        val rowCount = basicCubeWorkspace.rowCount
        // The workspace is registered with its row count before the empty check, so an empty table
        // is still recorded with count 0, which the refresh writer's null-bitmap branch requires.
        val invalidDataBitmapWorkspace = monitor?.addWorkspace(basicCubeWorkspace, rowCount)
        if (rowCount == 0L) {
            //空表不设置
            return
        }
        // The bitmap is created inside the helper's lock, and the monitor learns of it before rows
        // are scanned.
        InvalidDataBitmapWriter.createMutableBitmapWithLock(basicCubeWorkspace, isFormal) {
            monitor?.updateTmpBitmap(invalidDataBitmapWorkspace, it)
            basicSetBitMap(it, tmpCube)
        }
    }

    /**
     * An oldRowCount of -1 scans from row 0; any other value makes the reader start at that row,
     * so only later rows are checked. All reading happens under the data read lock.
     */
    fun basicSetBitMap(mutableBitmap: MutableBitmapX, tmpCube: Cube, oldRowCount: Long = -1) {
        val validFilter = InvalidDataBitmapWriter.checkValidFilter(tmpCube)
        basicCubeWorkspace.dataLock.readLock.use { _ ->
            val batchList = ArrayList<BatchGetImmutableListInt>()
            // One key list per dimension of the valid filter, tagged with that dimension's
            // position, so the reader can yield those keys for each row.
            for (dimension in tmpCube.validFilterCollection.dimensions) {
                val cubeMainMetadata = basicCubeWorkspace.resourcePool.sharedResource.cubeMainMetadata
                val listInt = basicCubeWorkspace.resourcePool.dataStorage.createImmutableListInt(
                    dimension,
                    cubeMainMetadata.splitCount, cubeMainMetadata.rowCount
                )
                batchList.add(BatchGetImmutableListInt(dimension.position, listInt))
            }
            val reader =
                BatchGetDimensionKeysReader(
                    basicCubeWorkspace.metadata,
                    basicCubeWorkspace.rowCount, batchList.toTypedArray()
                )
            if (oldRowCount != -1L) {
                reader.position(oldRowCount)
            }
            val bitmap = mutableBitmap.createBitList()
            while (reader.next()) {
                // A row that fails the filter is set to true; rows that match stay unset.
                if (!validFilter.match(reader.current)) {
                    bitmap[reader.currentIndex] = true
                }
            }
            bitmap.flush()
        }
    }

    /**
     * Only the first partition workspace is used, and it must be a BasicCubeWorkspace or
     * construction fails with the given message.
     */
    init {
        isFormal = (monitor == null)
        val workspace = cubeWorkspace.partitionWorkspacesWithOutCache.iterator().next()
        require(workspace is BasicCubeWorkspace) { "error,must be BasicCubeWorkspace." }
        basicCubeWorkspace = workspace
    }
}
