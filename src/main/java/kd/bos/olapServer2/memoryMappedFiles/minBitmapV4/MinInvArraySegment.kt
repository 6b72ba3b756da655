/*
 * Encodes one segment as a type byte followed by 9-byte entries (slot byte, inverted long), one
 * for each in-range slot whose value is not -1. get therefore reports -1 for in-range slots with
 * no entry and 0 outside the range.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class MinInvArraySegment private constructor(
    private val buffer: IByteBuffer,
    private val frontEmptyCount: Int,
    private val validCount: Int,
    arrayCount: Long
) : AbstractSortedArray(arrayCount),
    IMinBitmapSegment {

    init {
        // The buffer must hold exactly one type byte plus whole entries; e.g. 3 entries need
        // capacity 28.
        require((arrayCount * EntryLength + 1) == buffer.capacity)
    }

    constructor(buffer: IByteBuffer, frontEmptyCount: Int, validCount: Int) : this(
        buffer,
        frontEmptyCount,
        validCount,
        (buffer.capacity - 1) / EntryLength
    ) {

    }

    override fun fill(values: LongArray, dirtyFlags: BitSet) {
        require(values.size == 256)

        buffer.putByte(0, MinSegmentType.MinInvArray.value)

        // only values other than -1 are stored, as (index, inverted value) entries
        var offset = 1L
        // Entries are written in increasing slot order, which the sorted lookup in getRealIndex
        // searches.
        for (i in frontEmptyCount until frontEmptyCount + validCount) {
            val dirty = values[i]
            if (dirty != -1L) {
                buffer.putByte(offset, i.toByte())
                buffer.putLong(offset + 1, dirty.inv())

                offset += EntryLength
            }
        }

        // The buffer must have been sized for exactly the number of non -1 values written.
        require(offset == buffer.capacity)
    }

    override val binarySearchThreshold: Long get() = 7L

    override fun getIndex(i: Long): Long {
        return buffer.getByte(1 + i * EntryLength).toLongNoNegative()
    }

    private fun getValue(i: Long): Long {
        return buffer.getLong(2 + i * EntryLength)
    }

    override fun get(index: Long): Long {
        // Slots outside [frontEmptyCount, frontEmptyCount + validCount) read as 0.
        if (index < frontEmptyCount || frontEmptyCount + validCount <= index)
            return 0

        val i = getRealIndex(index)
        if (i < 0)
            return -1

        return getValue(i).inv()
    }

    companion object {
        const val EntryLength: Int = Byte.SIZE_BYTES + Long.SIZE_BYTES
    }
}
