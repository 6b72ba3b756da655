/*
 * Wraps a MinSegmentDKByte so that stored values act as offsets from a base value kept in the
 * segment header. switchSegment hands the buffer to the delegate and reads the base as an int at
 * byte 1. get and batchGet then add that base to what the delegate returns. The factory functions
 * build delegates with offset 5, so packed values begin right after byte 0 and the 4-byte base.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinSegmentDKByteV2(private val dkByteDelegate: MinSegmentDKByte) : AbstractMinSegment() {

    private var startValue = 0

    /**
     * The delegate must be switched as well, or it would keep reading the previous segment while
     * startValue comes from the new one.
     */
    override fun switchSegment(newBuffer: IByteBuffer) {
        dkByteDelegate.switchSegment(newBuffer)
        // 获取起始值
        startValue = newBuffer.getInt(1)
    }

    override fun get(segmentRowIndex: Int): Int {
        // For example, with startValue 1000 and a stored value of 3, the result is 1003.
        return dkByteDelegate.get(segmentRowIndex) + startValue
    }

    override fun batchGet(startSegmentRowIndex: Int,
                          endSegmentRowIndex: Int,
                          result: IntArray,
                          destPos: Int) {
        dkByteDelegate.batchGet(startSegmentRowIndex, endSegmentRowIndex, result, destPos)
        // `i` is the exclusive end of the slots the delegate just filled; for destPos 4 and rows
        // 10..12 it is 7, so slots 4, 5 and 6 get the base added.
        val i = destPos + endSegmentRowIndex - startSegmentRowIndex + 1
        for (i1 in destPos until i) {
            result[i1] += startValue
        }
    }

    companion object {
        fun minSegmentDKByte1V2(): MinSegmentDKByteV2 {
            return MinSegmentDKByteV2(MinSegmentDKByte(ByteSizeTypes.Byte1, 5L))
        }

        fun minSegmentDKByte2V2(): MinSegmentDKByteV2 {
            return MinSegmentDKByteV2(MinSegmentDKByte(ByteSizeTypes.Byte2, 5L))
        }

        fun minSegmentDKByte3V2(): MinSegmentDKByteV2 {
            return MinSegmentDKByteV2(MinSegmentDKByte(ByteSizeTypes.Byte3, 5L))
        }

        fun minSegmentDKByte4V2(): MinSegmentDKByteV2 {
            return MinSegmentDKByteV2(MinSegmentDKByte(ByteSizeTypes.Byte4, 5L))
        }
    }
}
