package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Run segment written by MutableRunLengthListInt: after the type byte, the start rows of all runs
 * (2 bytes each, unsigned), then the values of all runs (byteSize bytes each, 3 bytes little
 * endian). The run count follows from the segment size.
 */
class MinSegmentRKByteV2(private val byteSize: ByteSizeTypes) : MinSegmentRK() {

    private val elementByteSize = byteSize.elementByteSize

    /**
     * Start of the values: just after the run start rows.
     */
    private var valuesOffset = 1L

    override fun switchSegment(newBuffer: IByteBuffer) {
        super.switchSegment(newBuffer)
        val count = ((newBuffer.capacity - 1) / (2 + elementByteSize)).toInt()
        rkArrayCount = count
        valuesOffset = 1L + 2L * count
    }

    /**
     * Start rows of 32 runs fit one 64-byte cache line.
     */
    override fun getCpuL1CacheCount(): Int = 32

    override fun readIndex(buffer: IByteBuffer, arrayIndex: Int): Int {
        // The searches read one entry past the last run: the end of the segment.
        if (arrayIndex >= rkArrayCount) return MutableRunLengthListInt.SegmentValueSize
        return buffer.getShort(1L + 2L * arrayIndex).toInt() and 0xFFFF
    }

    override fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int {
        val position = valuesOffset + elementByteSize.toLong() * arrayIndex
        return when (byteSize) {
            ByteSizeTypes.Byte1 -> buffer.getByte(position).toInt() and 0xFF
            ByteSizeTypes.Byte2 -> buffer.getShort(position).toInt() and 0xFFFF
            ByteSizeTypes.Byte3 -> (buffer.getByte(position).toInt() and 0xFF) or
                    ((buffer.getByte(position + 1).toInt() and 0xFF) shl 8) or
                    ((buffer.getByte(position + 2).toInt() and 0xFF) shl 16)
            ByteSizeTypes.Byte4 -> buffer.getInt(position)
        }
    }

    /**
     * A segment whose rows all hold one value: nothing is stored, the value is the low 32 bits of
     * the segment offset.
     */
    class MinSegmentRKByte0V2 : AbstractMinSegment() {

        private var value = 0

        fun initSpecialValue(value: Int) {
            this.value = value
        }

        override fun switchSegment(newBuffer: IByteBuffer) {
            // no data: the value comes from initSpecialValue
        }

        override fun get(segmentRowIndex: Int): Int = value

        override fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int) {
            result.fill(value, destPos, destPos + endSegmentRowIndex - startSegmentRowIndex + 1)
        }
    }
}
