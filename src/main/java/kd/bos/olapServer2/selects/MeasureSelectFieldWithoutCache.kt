/*
 * Reads a measure value straight from the column list at the iterator's current row on every
 * access, with no caching at all.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.query.IRowIndexIterator

internal class MeasureSelectFieldWithoutCache(override val name: String, list: IImmutableList<Any?>, private val rowIndexItr: IRowIndexIterator) : IMeasureSelectField {

    private val list = list
    override val current: Any?
        get() = list[rowIndexItr.current]
}
