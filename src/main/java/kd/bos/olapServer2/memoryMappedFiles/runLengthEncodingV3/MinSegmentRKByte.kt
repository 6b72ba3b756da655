package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Run segment of the first format: after the type byte, one entry per run holding its start row
 * (2 bytes, unsigned) followed by its value (byteSize bytes, 3 bytes little endian). The run count
 * follows from the segment size.
 */
class MinSegmentRKByte(private val byteSize: ByteSizeTypes) : MinSegmentRK() {

    private val entryByteSize = 2 + byteSize.elementByteSize

    override fun switchSegment(newBuffer: IByteBuffer) {
        super.switchSegment(newBuffer)
        rkArrayCount = ((newBuffer.capacity - 1) / entryByteSize).toInt()
    }

    /**
     * Entries that fit one 64-byte cache line.
     */
    override fun getCpuL1CacheCount(): Int = 64 / entryByteSize

    override fun readIndex(buffer: IByteBuffer, arrayIndex: Int): Int {
        // The searches read one entry past the last run: the end of the segment.
        if (arrayIndex >= rkArrayCount) return MutableRunLengthListInt.SegmentValueSize
        return buffer.getShort(1L + entryByteSize.toLong() * arrayIndex).toInt() and 0xFFFF
    }

    override fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int {
        val position = 1L + entryByteSize.toLong() * arrayIndex + 2
        return when (byteSize) {
            ByteSizeTypes.Byte1 -> buffer.getByte(position).toInt() and 0xFF
            ByteSizeTypes.Byte2 -> buffer.getShort(position).toInt() and 0xFFFF
            ByteSizeTypes.Byte3 -> (buffer.getByte(position).toInt() and 0xFF) or
                    ((buffer.getByte(position + 1).toInt() and 0xFF) shl 8) or
                    ((buffer.getByte(position + 2).toInt() and 0xFF) shl 16)
            ByteSizeTypes.Byte4 -> buffer.getInt(position)
        }
    }
}
