package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

/**
 * The complement of source: every bit flipped.
 */
class ImmutableInvBitmap(private val source: IImmutableBitmap) : IImmutableBitmap {
    override fun get(index: Long): Long {
        return source[index].inv()
    }
}

/**
 * The complement of this bitmap. Bits past the last row are set too, so callers bound the result,
 * e.g. with ImmutableRowValidBitmap.
 */
fun IImmutableBitmap.inv(): IImmutableBitmap {
    return ImmutableInvBitmap(this)
}
