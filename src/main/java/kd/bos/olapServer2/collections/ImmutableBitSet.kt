/*
 * Fixed-size immutable bit set whose factories store the bits in one Long for sizes up to 64, two
 * Longs up to 128, and otherwise a LongArray. createWithTrue starts from all zeros and applies
 * setTrue to each listed index. createWithFalse starts with exactly the low size bits set and
 * applies setFalse. Subclasses supply the set operations.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.tools.Res

abstract class ImmutableBitSet(val size: Int) {
    companion object {
        fun create(size: Int): ImmutableBitSet {
            if (size < 0) throw NotSupportedException()
            return if (size <= Long.SIZE_BITS) {
                ImmutableBitSetOne(size, 0L)
            } else if (size <= Long.SIZE_BITS * 2) {
                ImmutableBitSetTwo(size, 0L, 0L)
            } else {
                // The word count rounds up: size 130 needs (130-1)/64+1 = 3 Longs.
                ImmutableBitSetMore(size, LongArray((size - 1) / Long.SIZE_BITS + 1){ 0L })
            }
        }

        fun createWithTrue(size: Int, vararg trueArray: Int) = createWithCore(size, trueArray, true)

        fun createWithFalse(size: Int, vararg falseArray: Int) = createWithCore(size, falseArray, false)

        /**
         * Returns the separate IImmutableBitSet type, backed by AlwaysTrueList.
         */
        fun createAlwaysTrue(size: Int): IImmutableBitSet {
            return AlwaysTrueList(size)
        }

        private fun initValueCore(size: Int, indexArray: IntArray, value: LongArray,
                                  call:(Long, Int) -> Long) {
            // Index i maps to word i/64, bit i%64; for example, i=70 updates value[1] at bit 6.
            // Any index outside 0 until size throws the Res exception, which carries the index and
            // the size.
            val validCallSet: (Int) -> Unit = {i: Int ->
                if (i in 0 until size) {
                    value[i / Long.SIZE_BITS] = call(value[i / Long.SIZE_BITS], i % Long.SIZE_BITS)
                } else {
                    Res.getRuntimeException(Res.mutableBitSetException_1, i, size).let { throw it }
                }
            }
            for (i in indexArray) {
                validCallSet(i)
            }
        }

        private fun createWithCore(size: Int, indexArray: IntArray, boolFlg: Boolean): ImmutableBitSet {
            val call: (Long, Int) -> Long = if (boolFlg) Long::setTrue else Long::setFalse
            if (size < 0) throw NotSupportedException()
            return if (size <= Long.SIZE_BITS) {
                val value = if (boolFlg) {
                    longArrayOf(0L)
                } else {
                    // Shifting -1 left and then unsigned-right by 64-size keeps only the low size
                    // bits: size 3 gives binary 111.
                    longArrayOf(-1L shl (Long.SIZE_BITS - size) ushr (Long.SIZE_BITS - size))
                }
                // Builds the bits in a one-word array so that initValueCore serves every size
                // branch.
                initValueCore(size,indexArray,value,call)
                ImmutableBitSetOne(size, value[0])
            } else if (size <= Long.SIZE_BITS * 2) {
                val value = if (boolFlg) {
                    longArrayOf(0L, 0L)
                } else {
                    // Word 0 is fully set; word 1 keeps the low size-64 bits, so size 100 keeps
                    // 36.
                    longArrayOf(-1L, -1L shl (Long.SIZE_BITS * 2 - size) ushr (Long.SIZE_BITS * 2 - size))
                }
                initValueCore(size,indexArray,value,call)
                ImmutableBitSetTwo(size, value[0], value[1])
            } else {
                val value = LongArray((size - 1) / Long.SIZE_BITS + 1) { if (boolFlg) 0L else -1L }
                if (!boolFlg) {
                    // clear the unused high bits of the last word
                    val blankSize = Long.SIZE_BITS - size % Long.SIZE_BITS
                    // Size 130 gives blankSize 62, which keeps 2 bits. A size that is a multiple
                    // of 64 gives 64, which Kotlin masks to a zero shift, so the word stays full.
                    value[value.lastIndex] = -1L shl blankSize ushr blankSize
                }
                initValueCore(size,indexArray,value,call)
                ImmutableBitSetMore(size, value)
            }
        }
    }

    abstract fun isEmpty(): Boolean

    abstract fun or(other: ImmutableBitSet): ImmutableBitSet

    abstract fun and(other: ImmutableBitSet): ImmutableBitSet

    abstract fun clone(): ImmutableBitSet

    abstract override fun toString(): String

    /**
     * Subclasses pass their words here. length>1 holds once an index follows the brace, so a comma
     * precedes every index but the first: bits 1 and 5 print {1,5}.
     */
    protected fun toString(value: LongArray): String = buildString {
        append('{')
        for (i in 0 until size) {
            if (value[i / Long.SIZE_BITS].getBit(i % Long.SIZE_BITS)) {
                if (length > 1) append(',')
                append(i)
            }
        }
        append('}')
    }

}
