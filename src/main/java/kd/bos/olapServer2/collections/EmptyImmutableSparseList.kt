package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.undefined

/**
 * A sparse list with no stored value: every index reads defaultValue.
 */
class EmptyImmutableSparseList<E>(private val defaultValue: E) : IImmutableSparseList<E> {
    override operator fun get(index: Long): E = defaultValue

    companion object {
        /**
         * Reads undefined everywhere, the absent value of a measure.
         */
        val default = EmptyImmutableSparseList<Any>(undefined)
    }
}
