/*
 * A bit set of any size backed by a LongArray, with bit i in word i / 64. or, and and copyFrom
 * work word by word in place and accept only the matching array-backed kind of equal size,
 * throwing NotSupportedException otherwise. Single-bit access checks the index against size first.
 * toImmutableBitSet snapshots a copy of the array.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.tools.Res

class MutableBitSetMore(
    override val size: Int,
    private var value: LongArray) : MutableBitSet() {
    
    /**
     * True only when every word is zero.
     */
    override val isEmpty: Boolean
        get() {
            for (l in value)
                if (l != 0L) return false
            return true
        }
    
    override fun or(other: ImmutableBitSet) {
        // Equal sizes imply equal word counts, so indexing other.value by this array's length
        // stays in range.
        if (other is ImmutableBitSetMore && size == other.size) {
            val length = value.size
            for (i in 0 until length)
                value[i] = value[i] or other.value[i]
        } else
            throw NotSupportedException()
    }
    
    override fun and(other: ImmutableBitSet) {
        if (other is ImmutableBitSetMore && size == other.size) {
            val length = value.size
            for (i in 0 until length)
                value[i] = value[i] and other.value[i]
        } else
            throw NotSupportedException()
    }
    
    override fun copyFrom(source: MutableBitSet) {
        // Overwrites the existing words instead of taking the source's array, so the two sets
        // never share storage.
        if (source is MutableBitSetMore && size == source.size) {
            val length = value.size
            for (i in 0 until length)
                value[i] = source.value[i]
        } else
            throw NotSupportedException()
    }
    
    override operator fun get(index: Int): Boolean {
        if (index !in 0 until size)
            // Indices outside 0 until size throw a runtime exception built from a resource message
            // with the index and size.
            throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
        // For index 130 this tests word 2 with mask 1L shl 2.
        return (value[index / 64] and (1L shl (index % 64))) != 0L
    }
    
    override fun setTrue(index: Int) {
        if (index !in 0 until size)
            throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
        // The setTrue extension on Long returns the updated word, which must be stored back into
        // the array.
        value[index / 64] = value[index / 64].setTrue(index % 64)
    }
    
    override fun setFalse(index: Int) {
        if (index !in 0 until size)
            throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
        value[index / 64] = value[index / 64].setFalse(index % 64)
    }
    
    override fun toImmutableBitSet(): ImmutableBitSet {
        // The array is copied, so later changes to this set do not show in the returned snapshot.
        return ImmutableBitSetMore(size, value.copyOf())
    }
    
    override fun toString(): String = super.toString(value)
    
}
