package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException

/**
 * Up to 128 bits in two Longs: bits 0 to 63 in f1 and bits 64 to size-1 in f2.
 */
internal class ImmutableBitSetTwo(size: Int, val f1: Long, val f2: Long) : ImmutableBitSet(size) {

    override fun isEmpty(): Boolean = f1 == 0L && f2 == 0L

    /**
     * Combines only with another two-word set and returns a new set; neither operand changes.
     */
    override fun or(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetTwo)
            throw NotSupportedException()
        return ImmutableBitSetTwo(size, f1 or other.f1, f2 or other.f2)
    }

    override fun and(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetTwo)
            throw NotSupportedException()
        return ImmutableBitSetTwo(size, f1 and other.f1, f2 and other.f2)
    }

    override fun clone(): ImmutableBitSet = ImmutableBitSetTwo(size, f1, f2)

    override fun toString(): String = toString(longArrayOf(f1, f2))
}
