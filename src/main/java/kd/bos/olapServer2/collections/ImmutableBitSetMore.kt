/*
 * Holds a fixed-size bit set as one in-memory LongArray. or, and and clone each build a new set
 * and leave both operands unchanged. Combining it with any other ImmutableBitSet kind throws
 * NotSupportedException.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException

/**
 * 基于内存的非分段实现。
 */
internal class ImmutableBitSetMore(size: Int, val value: LongArray) : ImmutableBitSet(size) {

    /**
     * The set is empty when no word has a set bit, and an empty array also counts as empty.
     */
    override fun isEmpty(): Boolean = value.firstOrNull { it != 0L } == null

    override fun or(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetMore)
            throw NotSupportedException()
        val newValue = LongArray(value.size)
        for (i in newValue.indices)
            newValue[i] = value[i] or other.value[i]
        return ImmutableBitSetMore(size, newValue)
    }

    override fun and(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetMore)
            throw NotSupportedException()
        val newValue = LongArray(value.size)
        for (i in newValue.indices)
            newValue[i] = value[i] and other.value[i]
        return ImmutableBitSetMore(size, newValue)
    }

    override fun clone(): ImmutableBitSet = ImmutableBitSetMore(size, value.copyOf())

    override fun toString(): String = toString(value)
}
