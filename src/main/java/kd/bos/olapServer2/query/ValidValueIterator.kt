package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexValueIterator

/**
 * Reads the words of bitmap at the word indexes that indexes yields, in that order, and yields
 * those that are not zero as (index, value).
 */
class ValidValueIterator(private val bitmap: IImmutableBitmap, private val indexes: LongIterator) : IIndexValueIterator {
    private var _index: Long = -1
    private var _value: Long = 0

    override val index: Long
        get() = _index

    override val value: Long
        get() = _value

    override fun next(): Boolean {
        while (indexes.hasNext()) {
            val i = indexes.nextLong()
            val v = bitmap[i]
            if (v != 0L) {
                _index = i
                _value = v
                return true
            }
        }
        _value = 0
        return false
    }
}
