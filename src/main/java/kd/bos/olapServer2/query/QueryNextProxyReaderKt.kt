/*
 * Builds a reader that skips rows rejected by a predicate, driving QueryNextProxyReader with a
 * filtering iterator.
 */
@file:JvmName("QueryNextProxyReaderKt")

package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.selects.IQueryReader

fun <TReader : IQueryReader,TField> TReader.createFilterReader(selectField:TField, fieldFilter: (TField)->Boolean):IQueryReader {
    val source = this
    val itr = object : IIterator {
        override fun next(): Boolean {
            while(source.next()){
                // The same field object is passed for every row, so the predicate must read the
                // current row through it.
                if (fieldFilter(selectField)) return true
            }
            return false
        }
    }
    return QueryNextProxyReader(this,itr)
}
