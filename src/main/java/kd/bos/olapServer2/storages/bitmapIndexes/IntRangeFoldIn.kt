/*
 * Folds several disjoint ranges of real indexes into one contiguous virtual range from 0. The
 * constructor sorts the ranges and records where each lands in virtual space. getVirtualIndex and
 * getRealIndex convert single indexes, and switchToVirtualValue converts a whole array.
 */
package kd.bos.olapServer2.storages.bitmapIndexes

import kd.bos.olapServer2.tools.Res

class IntRangeFoldIn(private vararg val intRanges: IIntRange) {

    private val foldInStarts: IntArray

    private val totalSizeWithoutLast: Int

    init {
        // Only the last range may be other than FixedIntRange, since growth of the last range
        // shifts no other virtual start.
        require(intRanges.isNotEmpty() &&
                intRanges.dropLast(1).all { it is FixedIntRange })

        if (intRanges.size > 1) {
            intRanges.sortBy { it.start }
        }

        for (i in 0 until intRanges.size - 1) {
            require(intRanges[i].start + intRanges[i].size <= intRanges[i + 1].start)
        }

        // foldInStarts holds the sum of preceding sizes, so ranges (10,5) and (100,3) give [0,5]
        // and a total of 8.
        var lastStart = 0
        foldInStarts = intRanges.map { range ->
            (lastStart).also { lastStart += range.size }
        }.toIntArray()
        totalSizeWithoutLast = intRanges.dropLast(1).sumOf { it.size }
    }

    /**
     * Re-reads the last range's size each time, so growth of a DynamicIntRange shows up.
     */
    val totalSize: Int get() = totalSizeWithoutLast + intRanges.last().size

    private fun throwIndexOutOfBoundsException(realIndex: Int): Nothing {
        throw Res.getIndexOutOfBoundsException(Res.intRangeFoldInException_1,
                realIndex, intRanges.joinToString { "(start:${it.start}, size${it.size})" })
    }

    fun getVirtualIndex(realIndex: Int): Int {

        // Scans from the highest start, and the first range at or below realIndex must contain it:
        // real 101 gives 101-100+5=6, while real 50 or 5 throws.
        for (i in intRanges.indices.reversed()) {
            val range = intRanges[i]
            if (range.start <= realIndex) {
                if (realIndex < range.start + range.size) {
                    return realIndex - intRanges[i].start + foldInStarts[i]
                } else throwIndexOutOfBoundsException(realIndex)
            }
        }
        throwIndexOutOfBoundsException(realIndex)
    }

    fun getRealIndex(virtualIndex: Int): Int {
        require(virtualIndex in 0 until totalSize) { "$virtualIndex not in 0 until $totalSize" }
        // foldInStarts[0] is 0, so any index passing the require returns here; virtual 6 gives
        // 6-5+100=101.
        for (i in foldInStarts.indices.reversed()) {
            if (foldInStarts[i] <= virtualIndex) {
                return virtualIndex - foldInStarts[i] + intRanges[i].start
            }
        }
        throw RuntimeException()
    }

    /**
     * Values below the first range's size are already virtual when that range starts at 0; results
     * go into cacheIntArray unless nothing needs converting.
     */
    fun switchToVirtualValue(source: IntArray, cacheIntArray: IntArray): IntArray {
        //即不需要折叠，也不需要转换
        if (intRanges.size == 1 && intRanges[0].start == 0)
            return source
        else if (intRanges[0].start == 0) {
            //如果第一个已经是从0开始的，则可以只转换之后的数据。
            source.copyInto(cacheIntArray)
            val firstEnd = intRanges[0].size
            source.forEachIndexed { index, item ->
                if (item >= firstEnd)
                    cacheIntArray[index] = getVirtualIndex(item)
            }
            return cacheIntArray
        } else {
            source.forEachIndexed { index, item ->
                cacheIntArray[index] = getVirtualIndex(item)
            }
            return cacheIntArray
        }
    }
}
