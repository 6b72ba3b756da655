/*
 * Gives read-only indexed access to an Int list stored run-length encoded in a byte buffer. The
 * list is split into segments of 65536 elements that decode independently. An index splits into a
 * segment number (bits above 16) and an offset inside that segment (low 16 bits). indexes supplies
 * each segment's start position, with bit 63 choosing the array or simple layout, and the ranges
 * built from the metadata supply its element byte width. One built segment is cached, so
 * consecutive reads in the same segment reuse it.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.dataEntities.DynamicSizeRangeCollection
import kd.bos.olapServer2.memoryMappedFiles.IDynamicIntMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/// <summary>
/// 行程长度编码不可变整形列表。
/// 拆分多个单元，每个单元独立去行程长度编码。
/// </summary>
open class RunLengthImmutableListInt(private val indexes: IImmutableListLong, protected val mainMetadata : IDynamicIntMetadata, protected val res: IDynamicByteBufferResource) : IImmutableListInt {

    protected var _count: Long
    protected var _buffer: IByteBuffer
    protected val _ranges: DynamicSizeRangeCollection

    /**
     * Single-entry cache of the last built segment; an index of -1 means the cache is empty.
     */
    private var _lastGetSegment: RunLengthSegment? = null
    private var _lastGetSegmentIndex: Long


    init {
        _count = mainMetadata.count
        _buffer = res.contentBuffer
        _ranges = DynamicSizeRangeCollection()
        _ranges.build(mainMetadata.twoByteStart, mainMetadata.threeByteStart, mainMetadata.fourByteStart)
        _lastGetSegmentIndex = -1
    }

    override val count: Long
        get() = _count

    final override fun get(index: Long): Int {
        require(0 <= index && index < _count)
        val segment = getSegment(index.toSegmentIndex())
        return segment[index.toInternalIndex()]
    }

    final override fun batchGet(start: Long, end: Long, result: IntArray) {
        // end is inclusive, so result needs end - start + 1 slots. Example: start 65530 and end
        // 65540 copy offsets 65530..65535 of segment 0 into result[0..5], then offsets 0..4 of
        // segment 1 into result[6..10].
        require(0 <= start && start <= end && end < _count)
        require(result.size > end - start)
        val startSegmentIndex = start.toSegmentIndex()
        val endSegmentIndex = end.toSegmentIndex()
        if (startSegmentIndex == endSegmentIndex) {
            val segment = getSegment(startSegmentIndex)
            segment.batchGet(start.toInternalIndex(), end.toInternalIndex(), result)
            return
        }

        var len = 0

        val size = endSegmentIndex - startSegmentIndex + 1
        // 第一批。
        var segment = getSegment(startSegmentIndex)
        val segmentStart = start.toInternalIndex()
        segment.batchGet(segmentStart, SEGMENT_ELEMENT_SIZE - 1, result, len)
        len += SEGMENT_ELEMENT_SIZE - segmentStart

        // 中间批。
        for (i in 1 until size - 1) {
            segment = getSegment(startSegmentIndex + i)
            segment.batchGet(0, SEGMENT_ELEMENT_SIZE - 1, result, len)
            len += SEGMENT_ELEMENT_SIZE
        }

        // 最后一批。
        segment = getSegment(startSegmentIndex + size - 1)
        val segmentEnd = end.toInternalIndex()
        segment.batchGet(0, segmentEnd, result, len)
        len += segmentEnd + 1
    }

    protected open fun getSegment(segmentIndex: Long): RunLengthSegment {
        var lastGetSegment = _lastGetSegment
        // Any other segment number rebuilds the segment and replaces the cache.
        if (_lastGetSegmentIndex != segmentIndex || lastGetSegment==null) {
            lastGetSegment = buildSegment(segmentIndex)
            _lastGetSegment = lastGetSegment
            _lastGetSegmentIndex = segmentIndex
        }
        return lastGetSegment
    }

    protected fun buildSegment(segmentIndex: Long): RunLengthSegment {
        val segmentStartPosition = indexes[segmentIndex]
        val segmentCount: Int
        // Only the tail segment is partial: _count 70000 gives segment 1 70000 & 0xFFFF = 4464
        // elements. When _count is a multiple of 65536, no real segment matches, so all of them
        // get 65536.
        if (_count.toSegmentIndex() == segmentIndex)
            segmentCount = _count.toInternalIndex()
        else
            segmentCount = SEGMENT_ELEMENT_SIZE

        val range = _ranges.getRange(segmentIndex)

        // Bit 63 selects the layout and is cleared before the value is used as a byte offset.
        return if (segmentStartPosition.getBit(63))
        // 访问方式一：segmentStartPosition低63位表示起始位置。
            RunLengthArraySegment(_buffer, segmentStartPosition.setFalse(63), range, segmentCount)
        else
        // 访问方式二：segmentStartPosition表示起始位置。
            RunLengthSimpleSegment(_buffer, segmentStartPosition, range, segmentCount)
    }


    /**
     * Segments hold their own buffer reference, so after a buffer swap the cached one must be
     * repointed or it keeps reading the old buffer.
     */
    protected open fun resetBuffer(buffer: IByteBuffer) {
        val segment = _lastGetSegment
        if (segment != null)
            segment._buffer = buffer
    }

    companion object {
        const val SEGMENT_ELEMENT_SIZE = 1 shl 16

        const val SEGMENT_INDEX_MARK = 16

        const val INDEX_MARK = (1L shl 16) - 1

        @JvmStatic
        protected inline fun Long.toSegmentIndex(): Long {
            return this shr SEGMENT_INDEX_MARK
        }

        @JvmStatic
        protected inline fun Long.toInternalIndex(): Int {
            return (this and INDEX_MARK).toInt()
        }
    }

    /**
     * The copy rereads count and buffer from the same sources and starts with an empty cache.
     */
    fun clone() : RunLengthImmutableListInt{
        return RunLengthImmutableListInt(indexes, mainMetadata, res)
    }
}
