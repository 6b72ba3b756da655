/*
 * Stores a 256-slot segment sparsely as a type byte followed by 9-byte records, each holding a
 * one-byte slot number and an 8-byte value, in ascending slot order. get first rejects slots
 * outside the front-empty and valid window. It then finds the slot number through the inherited
 * sorted-array lookup and returns 0 for slots that are not stored.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class MinArraySegment(
    private val buffer: IByteBuffer,
    private val frontEmptyCount: Int,
    private val validCount: Int,
    arrayCount: Long) : AbstractSortedArray(arrayCount), IMinBitmapSegment
{
    constructor(buffer: IByteBuffer,
                frontEmptyCount: Int,
                validCount: Int)
            : this(buffer,frontEmptyCount,validCount,(buffer.capacity-1)/9)

    init
    {
        require(arrayCount *9 + 1 == buffer.capacity)
    }

    override fun fill(values: LongArray, dirtyFlags: BitSet)
    {
        require(values.size == 256);
        buffer.putByte(0, MinSegmentType.MinArray.value)
        //[1,256*9]
        var offset = 1L
        // Only dirty slots are written, and walking the BitSet upward keeps the slot numbers
        // sorted for the lookup.
        var index = dirtyFlags.nextSetBit(0);
        while (index >= 0)
        {
            // toByte keeps only the low 8 bits, which is enough for slot numbers 0 to 255.
            buffer.putByte(offset, index.toByte())
            buffer.putLong(offset+1, values[index])

            offset += 9;
            index = dirtyFlags.nextSetBit(index + 1);
        }
        // The number of dirty slots must exactly fill the record space the buffer was sized for.
        require(offset == buffer.capacity)
    }

    override fun getIndex(i: Long): Long
    {
        return buffer.getByte(1+i*9).toLongNoNegative()
    }

    override val binarySearchThreshold: Long
        get() = 7


    private fun getValue(i: Long): Long
    {
        // The value follows the slot byte, so record i's value sits at 1 + i * 9 + 1.
        return buffer.getLong(2+i*9)
    }

    override fun get(index: Long): Long
    {
        if (index < frontEmptyCount ||  frontEmptyCount + validCount <= index) return 0

        val realIndex = this.getRealIndex(index)
        return if (realIndex < 0) 0L else this@MinArraySegment.getValue(realIndex)
    }
}
