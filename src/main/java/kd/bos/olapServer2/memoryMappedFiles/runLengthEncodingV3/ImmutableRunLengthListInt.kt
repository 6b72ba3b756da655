/*
 * Reads ints from a list split into segments of 65536 rows. The bits above the low 16 of an index
 * select a segment whose offset comes from segmentIndexes, and the low 16 bits select the row
 * inside it. All reads go through one ImmutableListMinSegment, whose cached reader is reused while
 * consecutive reads stay in one segment. That cache is mutable state inside each instance.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.IImmutableListMainDataSegmentInfoV2

/**
 * 只读的RunLengthIntList
 */
internal class ImmutableRunLengthListInt(private val segmentIndexes: IImmutableListMainDataSegmentInfoV2,
                                containers: IImmutableSegmentContainer,
                                override val count: Long) : IImmutableListInt {

    private val minSegmentList = ImmutableListMinSegment(containers)

    override fun get(index: Long): Int {
        DebugContext.rangeCheck(index , count)

        // Example: index 70000 falls in segment 1 at row 4464.
        val segmentIndex = index shr 16
        val segmentRowIndex = toIntNoNegative(index and 0xFFFF)

        val offset = segmentIndexes.getSegmentOffset(segmentIndex)
        // Same check as getSegment, written out here.
        if(minSegmentList._lastOffset != offset){
            minSegmentList.switchSegment(offset)
        }
        return minSegmentList._lastMinSegment[segmentRowIndex]
    }

    override fun batchGet(start: Long, end: Long, result: IntArray) {
        DebugContext.rangeCheck(start , count)
        DebugContext.rangeCheck(end , count)

        // result must hold end - start + 1 values, and start must not exceed end.
        if (end - start !in 0L until result.size) {
            throw IllegalArgumentException( "error index: " +
                    "start = $start, end = $end, count = $count")
        }

        val startSegmentIndex = start shr 16
        val endSegmentIndex = end shr 16

        val segmentStartRowIndex = toIntNoNegative(start and 0xFFFF)
        val segmentEndRowIndex = toIntNoNegative(end and 0xFFFF)

        // Number of segments the range touches.
        val size = endSegmentIndex - startSegmentIndex + 1
        var pos = 0

        if (size == 1L) {
            val offset = segmentIndexes.getSegmentOffset(startSegmentIndex)
            if(minSegmentList._lastOffset != offset){
                minSegmentList.switchSegment(offset)
            }
            minSegmentList._lastMinSegment.batchGet(segmentStartRowIndex, segmentEndRowIndex, result, pos)
        } else {
            //第一段
            run {
                // Example: start row 65530 gives 6 values from the first segment.
                val len = 65535 - segmentStartRowIndex + 1
                val offset = segmentIndexes.getSegmentOffset(startSegmentIndex)
                if(minSegmentList._lastOffset != offset){
                    minSegmentList.switchSegment(offset)
                }
                minSegmentList._lastMinSegment.batchGet(segmentStartRowIndex, 65535, result, pos)
                //设置下一个段
                pos += len
            }

            // Middle segments are copied whole, 65536 rows each.
            for (i in 1 until size - 1) {
                val len = 65536
                val offset = segmentIndexes.getSegmentOffset(startSegmentIndex + i)
                if(minSegmentList._lastOffset != offset){
                    minSegmentList.switchSegment(offset)
                }
                minSegmentList._lastMinSegment.batchGet(0, 65535, result, pos)
                //设置下一个段
                pos += len
            }

            //最后一段
            val offset = segmentIndexes.getSegmentOffset(startSegmentIndex + size - 1)
            if(minSegmentList._lastOffset != offset){
                minSegmentList.switchSegment(offset)
            }
            // Example: start 65530 and end 131075 write 6 values, then 65536 values, then rows 0–3
            // of segment 2 at pos 65542, for 65546 in total, which equals end - start + 1.
            minSegmentList._lastMinSegment.batchGet(0, segmentEndRowIndex, result, pos)
        }
    }
}
