/*
 * A list of rowCount entries in which every index returns the same defaultValue.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableList

class FixedImmutableList<E>(private val rowCount: Long, val defaultValue: E) : IImmutableList<E> {
    override fun get(index: Long): E {
        return defaultValue;
    }

    override val count: Long
        get() = rowCount
}
