/*
 * Wraps an int array of member ids as dimension keys, with equality and a 64-bit hash defined on
 * those ids. Two instances of this type compare their arrays directly, and any other
 * IDimensionKeys falls back to IDimensionKeys.equals.
 */
package kd.bos.olapServer2.collections

import java.util.Arrays

import kd.bos.olapServer2.dataEntities.IDimensionKeys

abstract class AbstractIntArrayDimensionKeys(protected val values: IntArray) : IDimensionKeys {

    final override val count: Int
        get() = values.size

    final override fun get(dimensionIndex: Int): Int {
        return values[dimensionIndex]
    }

    /**
     * Returns the backing array itself, so writes to it change this key and its hash.
     */
    final override val array: IntArray
        get() = values


    final override fun equals(other: Any?): Boolean {
        return other is IDimensionKeys && equals2(other)
    }
    final override fun hashCode(): Int {
        // hashCode keeps only the low 32 bits of hashCode2.
        return hashCode2().toInt()
    }


    final override fun equals2(other: IDimensionKeys): Boolean {
        return if (other is AbstractIntArrayDimensionKeys) {
            equals(this.values, other.values)
        } else {
            IDimensionKeys.equals(this, other)
        }
    }

    final override fun hashCode2(): Long {
        return getHashCode(this.values)
    }


    companion object {

        fun getHashCode(values: IntArray) : Long {
            var result = 1L
            for (memberId in values) {
                // Zero ids are skipped, so [3, 0, 5] and [3, 5] hash the same. For [3, 5] the
                // result is M·(M·1+3)+5, where M is the multiplier, and it wraps on overflow.
                if (memberId != 0) {
                    result = 909090909090909091L * result + memberId
                }
            }

            return result
        }

        fun equals (x: IntArray, y:IntArray) : Boolean {
            return Arrays.equals(x, y);
        }
    }
}
