package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException

/**
 * Up to 64 bits in one Long, with bit i at 1 shl i.
 */
internal class ImmutableBitSetOne(size: Int, val f1: Long) : ImmutableBitSet(size) {

    override fun isEmpty(): Boolean = f1 == 0L

    /**
     * Combines only with another one-word set and returns a new set; neither operand changes.
     */
    override fun or(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetOne)
            throw NotSupportedException()
        return ImmutableBitSetOne(size, f1 or other.f1)
    }

    override fun and(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetOne)
            throw NotSupportedException()
        return ImmutableBitSetOne(size, f1 and other.f1)
    }

    override fun clone(): ImmutableBitSet = ImmutableBitSetOne(size, f1)

    override fun toString(): String = toString(longArrayOf(f1))
}
