package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

/**
 * The union of two bitmaps, word by word.
 */
class ImmutableOrBitmap2<T : IImmutableBitmap>(private val first: T, private val second: T) : IImmutableBitmap {
    override fun get(index: Long): Long {
        val value = first[index]
        // With all 64 bits set, the second word cannot change the result.
        if (value == -1L) return value
        return value or second[index]
    }
}
