/*
 * A bit set of at most 64 bits held in a single Long. or, and and copyFrom accept only the
 * single-word kinds. get rejects an out-of-range index with a resource-built runtime exception,
 * while setTrue and setFalse use require. toImmutableBitSet copies the word.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.tools.Res

class MutableBitSetOne(override val size: Int, private var bits: Long) : MutableBitSet() {
    
    override val isEmpty: Boolean
        get() = bits == 0L
    
    override fun or(other: ImmutableBitSet) {
        // Only the operand's type is checked here; unlike the array-backed set, no size comparison
        // is made.
        if (other !is ImmutableBitSetOne)
            throw NotSupportedException()
        bits = bits or other.f1
    }
    
    override fun and(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetOne)
            throw NotSupportedException()
        bits = bits and other.f1
    }
    
    override fun copyFrom(source: MutableBitSet) {
        if (source is MutableBitSetOne)
            bits = source.bits
        else
            throw NotSupportedException()
    }
    
    override fun get(index: Int): Boolean {
        if (index !in 0 until size)
            throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
        // Valid indices run up to 63, where 1L shl 63 is the sign bit and the test still works
        // because it compares against zero.
        return (bits and (1L shl index)) != 0L
    }
    
    override fun setTrue(index: Int) {
        // require throws IllegalArgumentException, unlike get, which throws the resource-built
        // exception for the same range violation.
        require(index in 0 until size)
        bits = bits.setTrue(index)
    }
    
    override fun setFalse(index: Int) {
        require(index in 0 until size)
        bits = bits.setFalse(index)
    }
    
    override fun toString(): String = super.toString(longArrayOf(bits))
    
    override fun toImmutableBitSet(): ImmutableBitSet {
        // The Long is passed by value, so the returned set is unaffected by later changes here.
        return ImmutableBitSetOne(size, bits)
    }
    
}
