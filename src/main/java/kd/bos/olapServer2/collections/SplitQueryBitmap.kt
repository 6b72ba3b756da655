/*
 * Joins two bitmaps that are read as 64-bit words. splitCount is a bit count and must fall on a
 * word boundary; word indexes below splitCount / 64 come from the first bitmap and the rest from
 * the second. Example: splitCount 128 gives longCount 2, so word 1 is read from the first bitmap
 * and word 2 from the second, while splitCount 100 fails the require.
 */
package kd.bos.olapServer2.collections

class SplitQueryBitmap(
    firstQueryBitmap: IQueryBitmap,
    secondQueryBitmap: IQueryBitmap,
    splitCount: Long) : IQueryBitmap {
    private val firstQueryBitmap: IQueryBitmap
    private val secondQueryBitmap: IQueryBitmap
    private val splitCount: Long
    private val longCount: Long

    init {
        this.firstQueryBitmap = firstQueryBitmap
        this.secondQueryBitmap = secondQueryBitmap
        this.splitCount = splitCount
        this.longCount = splitCount shr 6
        require(this.longCount shl 6 == splitCount)
    }

    override operator fun get(index: Long): Long {
        return if (index < longCount) this.firstQueryBitmap[index]
        else secondQueryBitmap[index]
    }

    override val indexScanner: IIndexScanner
        get() = SplitIndexScanner(firstQueryBitmap.indexScanner,
                        secondQueryBitmap.indexScanner,
                        splitCount)

    override fun afterValueIsZero(start: Long): Boolean {
        // Only a scan from the start is supported; each half is checked from its own first word.
        require(start == 0L)
        return firstQueryBitmap.afterValueIsZero(0L)
                && secondQueryBitmap.afterValueIsZero(longCount)
    }
}
