/*
 * Joins two int lists at firstList.count: lower indices read from the first list, the rest from
 * the second with the unchanged global index, and the total count is the second list's count.
 */
package kd.bos.olapServer2.collections

import java.io.Closeable

class SplitImmutableListInt(
        private val firstList: IImmutableListInt
        , private val secondList: IImmutableListInt) : IImmutableListInt, Closeable
{
    private val splitCount = firstList.count

    override operator fun get(index: Long): Int =
            if(index < splitCount) firstList[index] else secondList[index]

    override fun batchGet(start: Long, end: Long, result: IntArray) {
        // A range that lies entirely on one side goes to that list; a range that straddles the
        // split falls back to the interface's default batchGet.
        if(end < splitCount) firstList.batchGet(start, end, result)
        else if(start >= splitCount) secondList.batchGet(start, end, result)
        else super.batchGet(start, end, result)
    }

    override val count: Long get() = secondList.count

    override fun close() {
        (firstList as? Closeable)?.close()
        (secondList as? Closeable)?.close()
    }
}
