/*
 * A mutable set of bits indexed from 0 to size - 1, with create choosing the storage by size: one
 * Long up to 64 bits, two Longs up to 128, and a LongArray beyond that. The subclasses' or, and
 * and copyFrom expect operands backed by matching storage.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.getBit

abstract class MutableBitSet : IImmutableBitSet {
    abstract fun or(other: ImmutableBitSet)
    
    abstract fun and(other: ImmutableBitSet)
    
    abstract val isEmpty: Boolean
    
    abstract fun copyFrom(source: MutableBitSet)
    
    abstract fun setTrue(index: Int)
    
    abstract fun setFalse(index: Int)
    
    abstract override fun toString(): String
    
    /**
     * Bit i lives in word i / 64 at position i % 64; bit 70 is bit 6 of word 1, so a set holding
     * bits 0, 3 and 70 prints as {0,3,70}.
     */
    protected fun toString(value: LongArray): String {
        val result = StringBuilder("{")
        for (i in 0 until size) {
            if (value[i / 64].getBit(i % 64)) {
                if (result.length > 1)
                    result.append(',')
                result.append(i)
            }
        }
        result.append('}')
        return result.toString()
    }
    
    abstract fun toImmutableBitSet(): ImmutableBitSet
    
    companion object {
        fun create(size: Int, init: Boolean = false): MutableBitSet {
            // -1L has all 64 bits set, so init = true fills every storage word with ones.
            val initLong = if (init) -1L else 0L
            if (size < 0)
                throw NotSupportedException()
            
            if (size <= 64)
                return MutableBitSetOne(size, initLong)
            
            if (size <= 128)
                return MutableBitSetTwo(size, initLong, initLong)
            
            // Ceiling division: size 129 gives 128 / 64 + 1 = 3 words, and size 192 gives 191 / 64
            // + 1 = 3.
            val arraySize = (size - 1) / 64 + 1
            val array = LongArray(arraySize) { initLong }
            return MutableBitSetMore(size, array)
        }
    }
}
