/*
 * Presents two bitmaps as one, read by word index: indices below splitCount/64 come from the first
 * bitmap, and the rest come from the second with the same unshifted index.
 */
package kd.bos.olapServer2.collections

class SplitImmutableBitmap(private val firstImmutableBitmap: IImmutableBitmap,
                           private val secondImmutableBitmap: IImmutableBitmap,
                           splitCount: Long) : IImmutableBitmap {
    private val longCount: Long
    init {
        longCount = splitCount shr 6
        // splitCount must be a multiple of 64, e.g. 128 gives longCount 2.
        require(longCount shl 6 == splitCount)
    }

    override fun get(index: Long): Long {
        return if(index < longCount) firstImmutableBitmap[index]
        else secondImmutableBitmap[index]
    }
}
