package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

/**
 * The intersection of two bitmaps, word by word.
 */
class ImmutableAndBitmap2<T : IImmutableBitmap>(private val first: T, private val second: T) : IImmutableBitmap {
    override fun get(index: Long): Long {
        val value = first[index]
        // A zero word stays zero, so the second bitmap is not read.
        if (value == 0L) return 0L
        return value and second[index]
    }
}
