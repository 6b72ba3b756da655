/*
 * Reads one dimension column out of segments of fixed-width rows, where each row holds
 * dimensionCount 4-byte ints. The bits above the low 16 of an index choose the segment.
 * switchSegment, from AbstractSegment, returns that segment's buffer, and buildSegmentCore
 * supplies buffers from the containers by offset. The low 16 bits choose the row, so a segment
 * holds up to 65536 rows. batchGet reads with a fixed stride when the range stays in one segment
 * and otherwise uses the interface default.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer

class ImmutableStandardListInt(segmentIndexes: IImmutableListLong,
                    private val containers: IImmutableSegmentContainer,
                    dimensionPosition: Int,
                    dimensionCount: Int,
                    override val count: Long) : AbstractSegment(segmentIndexes), IImmutableListInt {

    private val rowSize = dimensionCount * 4L
    /**
     * Example: 3 dimensions at position 1 give rowSize 12 and dimOffset 4; index 70000 is row 4464
     * of segment 1, read at byte 4464*12 + 4 = 53572.
     */
    private val dimOffset = dimensionPosition * 4

    override fun get(index: Long): Int {
        DebugContext.rangeCheck(index, count)
        val buffer = switchSegment(index)
        return buffer.getInt((index and 0xFFFF) * rowSize + dimOffset)
    }

    override fun batchGet(start: Long, end: Long, result: IntArray) {
        DebugContext.rangeCheck(start, count)
        DebugContext.rangeCheck(end, count)

        // end is inclusive, so the range holds end - start + 1 values; the check makes sure they
        // fit in result.
        require(0 <= (end - start) && (end - start) < result.size) {
            "error index: start = $start, end = $end, count = $count"
        }
        val startSegmentIndex = start shr 16
        val endSegmentIndex = end shr 16
        // Both ends in the same segment means one buffer serves every read, stepping rowSize bytes
        // per row.
        if (startSegmentIndex == endSegmentIndex) {
            val buffer = switchSegment(start)
            val startRowIndex = start and 0xFFFF
            var offset = startRowIndex * rowSize + dimOffset
            for (i in 0..(end - start).toInt()) {
                result[i] = buffer.getInt(offset)
                offset += rowSize
            }
        } else {
            // The range crosses a segment boundary, so the interface's element-by-element default
            // handles it.
            super<IImmutableListInt>.batchGet(start, end, result)
        }
    }

    override fun buildSegmentCore(offset: Long): IByteBuffer {
        return containers.getBuffer(offset)
    }


}
