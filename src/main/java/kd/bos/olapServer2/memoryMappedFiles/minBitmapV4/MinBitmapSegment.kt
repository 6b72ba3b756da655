/*
 * Stores a segment densely as a type byte followed by validCount longs for the slots from
 * frontEmptyCount onward. Slot s is read from byte 1 + (s - frontEmptyCount) * 8, and slots
 * outside that range read as 0.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class MinBitmapSegment(
    private val buffer: IByteBuffer,
    private val frontEmptyCount: Int,
    private val validCount: Int): IMinBitmapSegment
{
    init
    {
        // For example, frontEmptyCount 10 and validCount 5 put slots 10 to 14 in bytes 1 to 40 of
        // a 41-byte buffer.
        require(buffer.capacity ==validCount*8+1L)
    }

    override fun fill(values: LongArray, dirtyFlags: BitSet)
    {
        require(values.size == 256);
        buffer.putByte(0, MinSegmentType.MinBitmap.value)
        buffer.putLongArray(1,values,frontEmptyCount, validCount)
    }

    override fun get(index: Long): Long
    {
        require(0 <= index && index < 256)
        val realIndex = index - frontEmptyCount
        return if (realIndex < 0 || realIndex >= validCount) 0 else buffer.getLong(1+realIndex*8)
    }
}
