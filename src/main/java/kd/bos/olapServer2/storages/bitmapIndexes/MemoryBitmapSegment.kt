package kd.bos.olapServer2.storages.bitmapIndexes

import java.util.BitSet

/**
 * The bitmap of one member over a segment of 16384 rows: 256 words of 64 rows each. dirtyFlags
 * marks the words that hold a set bit.
 */
class MemoryBitmapSegment {
    val values = LongArray(WordCount)

    val dirtyFlags = BitSet(WordCount)

    /**
     * True once this bitmap was ORed into the bitmaps of its parent members.
     */
    var isMerged = false

    fun set(longIndex: Int, value: Long) {
        values[longIndex] = value
        if (value != 0L) dirtyFlags.set(longIndex) else dirtyFlags.clear(longIndex)
    }

    fun or(other: MemoryBitmapSegment) {
        var i = other.dirtyFlags.nextSetBit(0)
        while (i >= 0) {
            values[i] = values[i] or other.values[i]
            dirtyFlags.set(i)
            i = other.dirtyFlags.nextSetBit(i + 1)
        }
    }

    /**
     * Empties the segment so that it can be reused.
     */
    fun clear() {
        var i = dirtyFlags.nextSetBit(0)
        while (i >= 0) {
            values[i] = 0L
            i = dirtyFlags.nextSetBit(i + 1)
        }
        dirtyFlags.clear()
        isMerged = false
    }

    companion object {
        const val WordCount = 256
    }
}
