package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Rows grouped in segments of 65536: segmentIndexes holds the offset of each segment. The buffer
 * of the last segment used is kept, so reads within one segment look it up once.
 */
abstract class AbstractSegment(private val segmentIndexes: IImmutableListLong) {

    private var _lastSegmentIndex = -1L
    private var _lastSegment: IByteBuffer? = null

    /**
     * The buffer of the segment that holds row index.
     */
    protected fun switchSegment(index: Long): IByteBuffer {
        val segmentIndex = index shr 16
        val lastSegment = _lastSegment
        if (lastSegment != null && segmentIndex == _lastSegmentIndex) {
            return lastSegment
        }
        val segment = buildSegmentCore(segmentIndexes[segmentIndex])
        _lastSegment = segment
        _lastSegmentIndex = segmentIndex
        return segment
    }

    protected abstract fun buildSegmentCore(offset: Long): IByteBuffer
}
