package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.ILongIterator

/**
 * Walks the indexes of the rows that a query selects, in ascending order within a range.
 */
interface IRowIndexIterator : ILongIterator {

    companion object {
        /**
         * Selects no row.
         */
        val Empty: IRowIndexIterator = object : IRowIndexIterator {
            override val current: Long
                get() = -1L

            override fun next(): Boolean {
                return false
            }
        }
    }
}
