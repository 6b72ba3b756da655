/*
 * Stores fixed-width rows of int dimension keys in segments of 65536 rows, each segment allotted
 * from the container and found through segmentIndexes, which maps a segment number to its
 * container offset. add appends rows and opens a new segment at every 65536th row, while get and
 * isValueAtIndex read rows back through their own cached segment buffers. The count lives in
 * memory and reaches the metadata only when flush is called.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import java.io.Flushable

import kd.bos.olapServer2.collections.IListEqualEx
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer

class MinMutableListDimensionKeys(dimensionCount: Int,
                                  private val segmentIndexes: IMutableListLong,
                                  private val metadata: IListMetadata,
                                  private val container: IMutableFixedSegmentContainer
) : IMutableList<IDimensionKeys>, IListEqualEx<IDimensionKeys>, Flushable {
    /**
     * Bytes per row at 4 per key, so 3 dimensions give 12 bytes and a full segment takes 786432
     * bytes.
     */
    private val _rowSize = dimensionCount.toLong() * 4
    override var count = metadata.count
        private set
    /**
     * Buffer of the segment now receiving rows; addSegment replaces it each time a new segment
     * opens.
     */
    private var _lastAddBuffer: IByteBuffer? = null
    /**
     * get overwrites this one array and returns the same key object each time, so a caller must
     * copy a result before calling get again.
     */
    private val _intArrayCacheForGet = IntArray(dimensionCount)
    private val _keyCacheForGet = IntArrayDimensionKeys(_intArrayCacheForGet)
    private var _lastGetSegmentBuffer: IByteBuffer? = null
    private var _lastGetSegmentIndex: Long = -1L
    /**
     * Kept apart from the get cache so interleaved get and isValueAtIndex calls on different
     * segments do not evict each other's buffer.
     */
    private var _lastEqualSegmentBuffer: IByteBuffer? = null
    private var _lastEqualSegmentIndex: Long = -1L

    // Rows are grouped in segments of 65536: the high bits select the segment, the low 16 bits the row in it.
    override fun add(value: IDimensionKeys): Long {
        val index = count
        val segmentRowIndex = index and 0xFFFF
        // Rows 0, 65536, 131072 and so on each open a new segment before the write.
        if (segmentRowIndex == 0L) this.addSegment(index)
        val startOffset = segmentRowIndex * _rowSize
        // Looks the segment up when no add buffer is cached, as when the list starts with a count
        // that is not a multiple of 65536.
        val buffer = _lastAddBuffer
                ?: container.immutableObject.getBuffer(this.segmentIndexes[index shr 16]).also {
                    this._lastAddBuffer = it
                }
        val array: IntArray = value.array
        buffer.putIntArray(startOffset, array, 0, value.count)
        // Returns the index just written, then increments count.
        return this.count.also { this.count += 1 }
    }

    private fun addSegment(index: Long) {
        val offset = container.allot()
        // The new segment must land at the number the row index implies, e.g. row 131072 must be
        // entry 2, keeping segmentIndexes in step with count.
        require(index shr 16 == segmentIndexes.add(offset))
        _lastAddBuffer = container.immutableObject.getBuffer(offset)
    }

    override fun get(index: Long): IDimensionKeys {
        val segmentIndex = index shr 16
        val buffer = if (segmentIndex == _lastGetSegmentIndex && _lastGetSegmentBuffer != null)
            _lastGetSegmentBuffer!!
        else switchGetSegment(segmentIndex)
        val cache = _intArrayCacheForGet
        // Index 65539 with 3 dimensions reads segment 1 from byte 3 * 12 = 36.
        var rowStartOffset = (index and 0xFFFF) * _rowSize
        for (i in cache.indices) {
            cache[i] = buffer.getInt(rowStartOffset)
            rowStartOffset += 4
        }
        return _keyCacheForGet
    }

    private fun switchGetSegment(segmentIndex: Long): IByteBuffer {
        val offset = segmentIndexes[segmentIndex]
        val buffer = container.immutableObject.getBuffer(offset)
        this._lastGetSegmentBuffer = buffer
        this._lastGetSegmentIndex = segmentIndex
        return buffer
    }

    override fun isValueAtIndex(index: Long, value: IDimensionKeys): Boolean {
        val segmentIndex = index shr 16
        val buffer = if (segmentIndex == _lastEqualSegmentIndex && _lastEqualSegmentBuffer != null)
            _lastEqualSegmentBuffer!!
        else switchEqualSegment(segmentIndex)
        var rowStartOffset = (index and 0xFFFF) * _rowSize
        // Compares only value.count keys and returns at the first mismatch.
        for (i in 0 until value.count) if (value[i] != buffer.getInt(rowStartOffset)) return false else rowStartOffset += 4
        return true
    }

    private fun switchEqualSegment(segmentIndex: Long): IByteBuffer {
        val offset = segmentIndexes[segmentIndex]
        val buffer = container.immutableObject.getBuffer(offset)
        this._lastEqualSegmentBuffer = buffer
        this._lastEqualSegmentIndex = segmentIndex
        return buffer
    }

    override fun flush() {
        metadata.count = count
        if (segmentIndexes is Flushable) segmentIndexes.flush()
    }

    /**
     * Returns the segment's storage to the container without removing its entry from
     * segmentIndexes or changing count.
     */
    fun release(segmentIndex: Long) {
        val offset = segmentIndexes[segmentIndex]
        container.release(offset)
    }
}
