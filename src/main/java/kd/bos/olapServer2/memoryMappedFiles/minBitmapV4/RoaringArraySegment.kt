/*
 * Stores a 256-word (16384-bit) segment as a sorted array of the positions of its set bits. Byte 0
 * holds the segment type tag, and each following short is one position. fill writes the positions
 * in ascending order, because dirty words are visited in ascending order and bits within a word
 * from low to high. get rebuilds one 64-bit word by searching that sorted array.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

//片段存储，按short保存已置位的索引
class RoaringArraySegment(private val buffer: IByteBuffer,
                          private val frontEmptyCount: Int, private val validCount: Int, arrayCount: Long
) : AbstractSortedArray(arrayCount), IMinBitmapSegment {

    init {
        // The buffer must hold exactly one tag byte plus two bytes per stored position.
        require(arrayCount * 2 + 1 == buffer.capacity)
    }

    constructor(buffer: IByteBuffer, frontEmptyCount: Int, validCount: Int)
            : this(buffer, frontEmptyCount, validCount, (buffer.capacity - 1) / 2)

    override fun fill(values: LongArray, dirtyFlags: BitSet) {
        require(values.size == 256)
        buffer.putByte(0, MinSegmentType.RoaringArray.value)

        var offset: Long = 1
        var index = dirtyFlags.nextSetBit(0)
        while (index >= 0) {
            var bitSet = values[index]
            var realBitIndex = 0

            // For example, word 1 holding 0b1010 writes 65, shifts by 2 and advances realBitIndex
            // to 2, then writes 67 and becomes zero.
            while (bitSet != 0L) {
                val numberOfTrailingZero = bitSet.countTrailingZeroBits()
                buffer.putShort(offset, ((index shl 6) + realBitIndex + numberOfTrailingZero).toShort())
                offset += 2
                // The shift is split in two because the JVM reduces a shift amount of 64 to 0, so
                // shifting by 64 at once would leave the top bit set forever.
                bitSet = bitSet ushr numberOfTrailingZero ushr 1
                realBitIndex += numberOfTrailingZero + 1
            }

            index = dirtyFlags.nextSetBit(index + 1)
        }
        // Every byte must have been written, so the caller must size the buffer to the exact
        // number of set bits beforehand.
        require(offset == buffer.capacity)
    }

    override fun getIndex(i: Long): Long {
        return buffer.getShort(1 + i * 2).toLongNoNegative()
    }

    override val binarySearchThreshold: Long
        get() = 32

    override fun get(index: Long): Long {
        // Words before frontEmptyCount or past frontEmptyCount + validCount are reported as zero
        // without searching.
        if (index in frontEmptyCount until frontEmptyCount + validCount) {
            val start = index shl 6
            val end = start + 64
            var realIndex = getRealIndex(start)
            // A negative search result is decoded as the insertion point -r-1, where the first
            // position not below start lies.
            if (realIndex < 0) realIndex = -realIndex - 1
            var bitmap = 0L
            while (realIndex < count) {
                val bitIndex = getIndex(realIndex++)
                // Positions at or beyond end belong to later words and are left out of the result.
                if (bitIndex < end) bitmap = bitmap or (1L shl (bitIndex - start).toIntNoNegative())
            }
            return bitmap
        }
        return 0
    }
}
