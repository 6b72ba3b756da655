/*
 * Combines two index scanners at a boundary given in bits and stored divided by 64. Queries below
 * the boundary go to the first scanner and the rest go to the second, both with the same global
 * index. Runs of empty or valid entries that cross the boundary are stitched together from both
 * scanners.
 */
package kd.bos.olapServer2.collections

class SplitIndexScanner(private val firstScanner: IIndexScanner,
                        private val secondScanner: IIndexScanner,
                        splitBitCount: Long) : IIndexScanner
{
    private val splitCount: Long
    init {
        splitCount = splitBitCount shr 6
        require(splitCount shl 6 == splitBitCount)
    }

    override fun isEmptyValue(index: Long): Boolean = if(index < splitCount) firstScanner.isEmptyValue(index) else secondScanner.isEmptyValue(index)

    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        // firstRemain is the number of positions left before the boundary. For example, splitCount
        // 100, index 90 and maxEmptyCount 30 give 10, so the first scanner is asked for up to 10.
        // Only if all 10 are empty is the second scanner asked, from 100, for up to 20 more.
        val firstRemain = splitCount - index
        return if(firstRemain >= maxEmptyCount) {
            val firstEmptyCount = firstScanner.getNextEmptyCount(index, maxEmptyCount)
            minOf(maxEmptyCount, firstEmptyCount)
        } else if(index < splitCount) {
            val firstEmptyCount = firstScanner.getNextEmptyCount(index, firstRemain)
            if(firstEmptyCount >= firstRemain) firstRemain + secondScanner.getNextEmptyCount(splitCount, maxEmptyCount - firstRemain)
            else firstEmptyCount
        } else secondScanner.getNextEmptyCount(index, maxEmptyCount)
    }

    override fun getNextValidCount(index: Long, minValidCount: Long): Long {
        val firstRemain = splitCount - index
        return if(firstRemain >= minValidCount) {
            val firstValidCount = firstScanner.getNextValidCount(index, minValidCount)
            minOf(minValidCount, firstValidCount)
        } else if(index < splitCount) {
            val firstValidCount = firstScanner.getNextValidCount(index, firstRemain)
            // Same stitching as for empty runs: the second scanner continues only when the whole
            // remainder on the first side is valid.
            if(firstValidCount >= firstRemain) firstRemain + secondScanner.getNextValidCount(splitCount, minValidCount - firstRemain)
            else firstValidCount
        } else secondScanner.getNextValidCount(index, minValidCount)
    }

    override fun getNextValidCount(index: Long): Long {
        return super.getNextValidCount(index)
    }
}
