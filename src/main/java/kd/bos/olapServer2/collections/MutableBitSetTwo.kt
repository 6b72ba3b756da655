/*
 * Keeps a fixed-size bit set in two longs, with bits 0 to 63 in f1 and bits from 64 upward in f2,
 * and changes them in place. The bulk operations read the other set's words directly, so they
 * accept only the matching two-long types and throw NotSupportedException for anything else.
 * toImmutableBitSet snapshots the current words into a separate immutable set.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.tools.Res

class MutableBitSetTwo(
    override val size: Int,
    private var f1: Long,
    private var f2: Long
) : MutableBitSet() {

    override val isEmpty: Boolean
        get() = f1 == 0L && f2 == 0L

    /**
     * Word-by-word union: each long is OR-ed with the matching long of the other set.
     */
    override fun or(other : ImmutableBitSet) {
        if(other !is ImmutableBitSetTwo) {
            throw NotSupportedException()
        }
        f1 = f1 or other.f1
        f2 = f2 or other.f2
    }

    override fun and(other : ImmutableBitSet) {
        if(other !is ImmutableBitSetTwo) {
            throw NotSupportedException()
        }
        f1 = f1 and other.f1
        f2 = f2 and other.f2
    }

    override fun copyFrom(source : MutableBitSet) {
        when(source) {
            is MutableBitSetTwo -> {
                f1 = source.f1
                f2 = source.f2
            }
            else -> throw NotSupportedException()
        }
    }

    /**
     * Index 70 reads bit 6 of f2. A negative index, or one at or beyond size, raises the resource
     * exception, which carries the index and the size.
     */
    override fun get(index: Int): Boolean {
        return when {
            index < 0 -> throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
            index < 64 -> (f1 and (1L shl index)) != 0L
            index < size -> (f2 and (1L shl (index-64))) != 0L
            else -> throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
        }
    }

    override fun setTrue(index: Int) {
        // Unlike get, bounds are checked with require, so a bad index here throws
        // IllegalArgumentException.
        require(0<=index && index < size)
        if(index<64) {
            f1 = f1.setTrue(index)
        } else {
            f2 = f2.setTrue(index - 64)
        }
    }

    override fun setFalse(index: Int) {
        require(0<=index && index < size)
        if(index<64) {
            f1 = f1.setFalse(index)
        } else {
            f2 = f2.setFalse(index - 64)
        }
    }

    override fun toString(): String {
        return super.toString(longArrayOf(f1, f2))
    }

    override fun  toImmutableBitSet() : ImmutableBitSet {
        // The longs are passed by value, so later setTrue or setFalse calls on this object leave
        // the returned set unchanged.
        return ImmutableBitSetTwo(size, f1, f2)
    }
}
