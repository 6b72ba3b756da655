/*
 * Buffers dimension-key rows column by column in a per-dimension int array cache and, every
 * 0x10000 rows, hands each column of the full segment to the pool's zip list. flush writes the
 * partial last segment uncompressed, records split and row counts on the pool, builds the key
 * dictionary from them and releases pool resources; writes after flush fail.
 */
package kd.bos.olapServer2.storages.writers

import kd.bos.olapServer.dataAdapter.IDimensionKeysWriter
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.collections.MutableIndexMap
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.storages.CubeResourcePool
import kd.bos.olapServer2.storages.bitmapIndexes.WriterArrayPool

class DimensionKeysWriter(val type: String, private val resourcePool: CubeResourcePool) : IDimensionKeysWriter {
    private val _dimensionCount = resourcePool.sharedResource.dimensionCount
    private val _arrayPool = WriterArrayPool.getOrCreate()
    private val _cache = _arrayPool.createSegmentCellSetCache(_dimensionCount)
    private var _writeCount = 0L
    private var _isFlush = false

    // Rows are grouped into segments of 0x10000 rows
    private fun getSegmentStartIndex(rowCount: Long): Long = rowCount and 0x7fffffffffff0000L
    /**
     * Example: 70000 rows gives segment start 65536, one full segment and 4464 rows in the last
     * one.
     */
    private fun getLastSegmentCount(rowCount: Long): Int = (rowCount and 0xffffL).toInt()
    private fun isFullSegment(rowCount: Long): Boolean = (rowCount and 0xffffL) == 0L
    private fun getSegmentCount(rowCount: Long): Long = rowCount shr 16

    override fun write(keys: IntArray) {
        require(!_isFlush)
        // Row index inside the current segment; it wraps to 0 after each full segment, so the
        // cache arrays are reused once zipped.
        val count = getLastSegmentCount(_writeCount)
        for (i in 0 until _dimensionCount) {
            val array = _cache.getIntArray(i)
            array[count] = keys[i]
        }

        ++_writeCount

        if (isFullSegment(_writeCount)) {
            for (i in 0 until _dimensionCount) {
                // Start row of the segment just filled, e.g. 131072 written gives 65536.
                resourcePool.zipInputRowList.zip(_arrayPool, i, _cache.getIntArray(i), _writeCount - 0x10000)
            }
        }
    }

    private fun writeUnzipSegment() {
        val splitCount = getSegmentStartIndex(_writeCount)
        // Number of full, zipped segments, where the unzipped keys begin.
        resourcePool.sharedResource.mainUnzipKeyMetadata.start = getSegmentCount(splitCount)
        val list = resourcePool.dataStorage.createUnzipMutableListDimensionKeys(splitCount)
        val cacheArray = IntArray(_dimensionCount)
        val dimensionKeys = IntArrayDimensionKeys(cacheArray)
        val lastSegmentCount = getLastSegmentCount(_writeCount)
        for (segmentRowIndex in 0 until lastSegmentCount) {
            for (dimension in 0 until _dimensionCount) {
                cacheArray[dimension] = _cache.getIntArray(dimension)[segmentRowIndex]
            }
            list.add(dimensionKeys)
        }
        list.flush()

        resourcePool.splitCount = splitCount
        // Both counts are read by buildDictionary, so they must be set before it runs.
        resourcePool.rowCount = _writeCount
    }

    private fun buildDictionary() {
        val map = resourcePool.dataStorage.createDimensionKeysMap(resourcePool.splitCount, resourcePool.rowCount) as MutableIndexMap<IDimensionKeys>
        map.buildDictionary()
        map.flush()
    }

    override fun flush() {
        if (!_isFlush) {
            // Set first so any later flush is a no-op.
            _isFlush = true
            writeUnzipSegment()
            buildDictionary()
            resourcePool.tryReleaseResource()
        }
    }

    override fun close() {
    }
}
