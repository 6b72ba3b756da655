/*
 * Reads fixed-width unsigned integers (1, 2, 3 or 4 bytes each) that are packed back to back in a
 * segment buffer, starting `offset` bytes into it. Row r is found at byte `offset + r * width`, so
 * any row is reached without scanning. `switchSegment` must be called first; until then reads go
 * to `EmptyByteBuffer`. `batchGet` fills `result` from `destPos` by choosing a per-width routine.
 * The 1- and 2-byte routines read whole ints and split them, the 3-byte routine reads raw bytes,
 * and the 4-byte routine copies ints directly.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinSegmentDKByte(
    private val byteSize: ByteSizeTypes,
    private val offset: Long = 1,
) : AbstractMinSegment() {

    /**
     * Replaced only by switchSegment; every read uses whichever buffer was set last.
     */
    private var buffer = EmptyByteBuffer as IByteBuffer

    /**
     * Scratch space reused by each get3 call, so a single 3-byte read allocates nothing; calls on
     * one instance therefore share this array.
     */
    private val _bytes = ByteArray(3){ 0 }

    /**
     * The row index is scaled by the element width before `offset` is added; for example, Byte2
     * row 3 with offset 1 reads the short at byte 1 + 6 = 7. Byte4 returns the stored int as is,
     * without masking.
     */
    override fun get(segmentRowIndex: Int): Int {
        return when(byteSize) {
            ByteSizeTypes.Byte1 -> this.buffer.getByte(segmentRowIndex + offset).toIntNoNegative()
            ByteSizeTypes.Byte2 -> this.buffer.getShort((segmentRowIndex shl 1) + offset).toIntNoNegative()
            ByteSizeTypes.Byte3 -> get3(segmentRowIndex)
            ByteSizeTypes.Byte4 -> this.buffer.getInt((segmentRowIndex shl 2) + offset)
        }
    }

    /**
     * Uses Int arithmetic for `segmentRowIndex*3` before it is added to the Long offset.
     */
    private fun get3(segmentRowIndex: Int): Int {
        this.buffer.getByteArray((segmentRowIndex*3)+ offset,  _bytes, 0, 3)
        return byte3ToInt(_bytes)
    }

    /**
     * Bytes are combined low-first: bytes[0] gives bits 0-7 and bytes[2] gives bits 16-23, so the
     * result is always between 0 and 16777215.
     */
    private fun byte3ToInt(bytes: ByteArray): Int {
        return (((bytes[2].toInt() and 0xFF) shl 16) or
                ((bytes[1].toInt() and 0xFF) shl 8) or
                (bytes[0].toInt() and 0xFF))
    }

    override fun switchSegment(newBuffer: IByteBuffer) { this.buffer = newBuffer }

    override fun batchGet(startSegmentRowIndex: Int,
                          endSegmentRowIndex: Int,
                          result: IntArray,
                          destPos: Int) {
        when(byteSize){
            ByteSizeTypes.Byte1 -> {
                batchGetCore1(this.buffer, startSegmentRowIndex, endSegmentRowIndex, result, destPos)
            }
            ByteSizeTypes.Byte2 -> {
                batchGetCore2(this.buffer, startSegmentRowIndex, endSegmentRowIndex, result, destPos)        }
            ByteSizeTypes.Byte3 -> {
                batchGetCore3(this.buffer, startSegmentRowIndex, endSegmentRowIndex, result, destPos)
            }
            ByteSizeTypes.Byte4 -> {
                batchGetCore4(this.buffer, startSegmentRowIndex, endSegmentRowIndex, result, destPos)
            }
        }
    }

    /**
     * Reads count/4 ints into `result` and then unpacks each int in place into four one-byte
     * values; for example, rows 0..9 give len = 2 (8 values) plus a remainder of 2. The first
     * stored byte is taken from the low 8 bits, the same low-first order byte3ToInt uses.
     */
    private fun batchGetCore1(
        buffer: IByteBuffer,
        startIndex: Int,
        endIndex: Int,
        result: IntArray,
        intArrayOffset: Int
    ) {
        val intArraySize = endIndex - startIndex + 1
        val position = startIndex + offset
        val len = intArraySize shr 2
        // 取出 Int 类型的数组元素
        buffer.getIntArray(position, result, intArrayOffset, len)
        var temp = 0
        var item = 0
        // 每次处理4个数组元素
        for (i in len - 1 downTo 0) {
            temp = (i shl 2) + intArrayOffset
            item = result[i + intArrayOffset]
            result[temp] = (item and 255)
            result[temp+1] = ((item ushr 8) and 255)
            result[temp+2] = ((item ushr 16) and 255)
            result[temp+3] = ((item ushr 24) and 255)
        }

        // For intArraySize 10, remainder is 10 and 3 = 2, so the last two bytes (relative bytes 8
        // and 9) are read one at a time.
        val remainder = intArraySize and 3
        if (remainder != 0) {
            batchGetByDK1ByteMore(buffer, position, result, intArrayOffset, len, remainder)
        }
    }

    private fun batchGetByDK1ByteMore(
        buffer: IByteBuffer,
        position: Long,
        result: IntArray,
        intArrayOffset: Int,
        len: Int,
        remainder: Int
    ) {
        // `byteStart` is both the byte distance past `position` and the first result slot left
        // unfilled by the int-based pass.
        val byteStart = len shl 2
        when (remainder) {
            1 -> {
                result[byteStart + intArrayOffset] = buffer.getByte(position + byteStart).toInt() and 255
            }
            2 -> {
                result[byteStart + intArrayOffset] = buffer.getByte(position + byteStart).toInt() and 255
                result[byteStart + intArrayOffset + 1] = buffer.getByte(1 + (position + byteStart)).toInt() and 255
            }
            3 -> {
                result[byteStart + intArrayOffset] = buffer.getByte(position + byteStart).toInt() and 255
                result[byteStart + intArrayOffset + 1] = buffer.getByte(1 + (position + byteStart)).toInt() and 255
                result[byteStart + intArrayOffset + 2] = buffer.getByte(2 + (position + byteStart)).toInt() and 255
            }
        }
    }

    /**
     * Each int holds two 16-bit values, with the lower half going to the lower row. For example, 5
     * rows give len = 2: four values come from two ints and the fifth comes from a separate short
     * read.
     */
    private fun batchGetCore2(
        buffer: IByteBuffer,
        startIndex: Int,
        endIndex: Int,
        result: IntArray,
        intArrayOffset: Int
    ) {
        val intArraySize = endIndex - startIndex + 1
        val position = (startIndex shl 1) + offset
        val len = intArraySize shr 1
        // 取出 Int 类型的数组元素
        buffer.getIntArray(position, result, intArrayOffset, len)
        // 每次处理2个数组元素
        for (i in len + intArrayOffset - 1 downTo intArrayOffset) {
            result[(i * 2) - intArrayOffset + 1] = result[i] ushr 16 and 65535
            result[(i * 2) - intArrayOffset] = (result[i] and 65535)
        }

        if (intArraySize % 2 > 0) {
            // The odd last value sits after the len ints, that is, len*4 bytes past `position`.
            result[(2 * len) + intArrayOffset] = buffer.getShort(position + (len * 4)).toInt() and 65535
        }
    }

    /**
     * Allocates a fresh byte array of elementCount*3 bytes on each call, reads the whole range
     * with one getByteArray call, and decodes each triple low-first like byte3ToInt.
     */
    private fun batchGetCore3(buffer: IByteBuffer, startIndex: Int, endIndex: Int, result: IntArray, intArrayOffset: Int) {
        val elementCount = endIndex - startIndex + 1
        val bytes = ByteArray(elementCount * 3)
        val position = startIndex.toLong() * 3 + offset

        buffer.getByteArray(position, bytes, 0, bytes.size)

        var byteIndex = 0
        for (i in 0 until elementCount) {
            // 直接将三个字节组合成一个整型
            result[i + intArrayOffset] = ((bytes[byteIndex + 2].toInt() and 0xFF) shl 16) or
                    ((bytes[byteIndex + 1].toInt() and 0xFF) shl 8) or
                    (bytes[byteIndex].toInt() and 0xFF)
            byteIndex += 3
        }
    }

    private fun batchGetCore4(
        buffer: IByteBuffer,
        startIndex: Int,
        endIndex: Int,
        result: IntArray,
        intArrayOffset: Int
    ) {
        // Because the stored width matches Int, the values are copied straight into `result` with
        // no unpacking.
        val intArraySize = endIndex - startIndex + 1
        val position = (startIndex shl 2) + offset
        // 取出 Int 类型的数组元素
        buffer.getIntArray(position, result, intArrayOffset, intArraySize)
    }
}
