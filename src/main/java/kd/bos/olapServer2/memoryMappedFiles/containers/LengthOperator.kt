/*
 * Reads and writes a segment length prefix in 1, 2 or 4 bytes, picking the narrowest width that
 * can hold the largest length a segment may store.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class LengthOperator private constructor(val byteSize:Long)
{
    companion object {
        private val OneByteLengthOperator = LengthOperator(1)
        private val TwoByteLengthOperator = LengthOperator(2)
        val FourByteLengthOperator = LengthOperator(4)

        fun create(segmentMaxByteSize: Int): LengthOperator {
            // The largest stored length is segmentMaxByteSize - 1: a size of 256 gives 255 and one
            // byte, 257 gives 256 and two bytes, and 0 or less reaches the else branch and throws.
            return when (val segmentMaxLength = segmentMaxByteSize - 1) {
                in 0..255 -> OneByteLengthOperator
                in 256..65535 -> TwoByteLengthOperator
                in 65536 until (16 * 1024 * 1024) -> FourByteLengthOperator
                in (16 * 1024 * 1024)..Int.MAX_VALUE -> FourByteLengthOperator
                else -> throw RuntimeException("segmentMaxByteSize = $segmentMaxByteSize cannot be zero or negative!")
            }
        }
    }

    fun get(buffer: IByteBuffer, byteOffset: Long): Long {
        return when (byteSize) {
            1L -> buffer.getByte(byteOffset).toLongNoNegative()
            2L -> buffer.getShort(byteOffset).toLongNoNegative()
            // The 4-byte width goes through a plain toLong, while the narrower widths go through
            // toLongNoNegative.
            4L -> buffer.getInt(byteOffset).toLong()
            else -> throwNotSupport()
        }
    }

    fun put(buffer: IByteBuffer, byteOffset: Long, length: Long) {
        when (byteSize) {
            // Values are truncated to the width, so callers must keep length within the range
            // chosen by create.
            1L -> buffer.putByte(byteOffset, length.toInt().toByte())
            2L -> buffer.putShort(byteOffset, length.toInt().toShort())
            4L -> buffer.putInt(byteOffset, length.toInt())
            else -> throwNotSupport()
        }
    }

    private fun throwNotSupport(): Long {
        throw RuntimeException("segmentMaxByteSize = $byteSize cannot be zero or negative!")
    }
}
