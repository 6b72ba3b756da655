/*
 * Reads an int list in chunks of up to cacheSize values into one reused array.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.tools.Res

class BatchGetImmutableListInt(
        val position: Int,
        val dataList: IImmutableListInt,
        private val cacheSize: Int = 1024) {
    val arrayCache = IntArray(cacheSize)

    /**
     * Fills arrayCache from start and returns the last index read, e.g. 3000 rows with start 2500
     * read 2500..2999 into the first 500 slots and return 2999.
     */
    fun batGet(start: Long): Long {
        val rowCount = dataList.count
        // An empty list rejects every start.
        if (start !in 0 until rowCount) {
            throw Res.getIndexOutOfBoundsException(Res.commonException_2, start, count)
        }
        val end = if (start + cacheSize > rowCount)
            rowCount
        else
            start + cacheSize
        dataList.batchGet(start, end - 1, arrayCache)
        return end - 1
    }

    val count: Long
        get() = dataList.count
}
