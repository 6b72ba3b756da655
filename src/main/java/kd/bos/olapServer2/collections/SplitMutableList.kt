/*
 * Presents two lists as one. Positions below the first list's count, fixed at construction, read
 * from the first list. All other reads, every add and the reported count go to the second list, so
 * count and add results come only from the second list.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

class SplitMutableList<T>(
    firstList: IImmutableList<T>,
    private val secondList: IMutableList<T>) : IMutableList<T>, IListEqualEx<T>, Flushable{
    private val firstList: IImmutableList<T>
    private val splitCount: Long
    private val firstListEqualEx: IListEqualEx<T>
    private val secondListEqualEx: IListEqualEx<T>

    init {
        this.firstList = firstList
        this.splitCount = this.firstList.count
        // Both casts throw ClassCastException at construction if either list does not implement
        // IListEqualEx.
        this.firstListEqualEx = this.firstList as IListEqualEx<T>
        this.secondListEqualEx = this.secondList as IListEqualEx<T>
    }

    override val count: Long
        get() = secondList.count
    override fun get(index: Long): T {
        return if (index < this.splitCount) this.firstList[index] else secondList[index]
    }

    override fun add(value: T): Long {
        return secondList.add(value)
    }

    override fun isValueAtIndex(index: Long, value: T): Boolean {
        return if (index < this.splitCount) {
            firstListEqualEx.isValueAtIndex(index, value)
        } else {
            secondListEqualEx.isValueAtIndex(index, value)
        }
    }

    /**
     * Only the second list is flushed, since it alone receives writes.
     */
    override fun flush() {
        (secondList as? Flushable)?.flush()
    }
}
