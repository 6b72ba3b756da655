/*
 * Stores bits for two index ranges in two separate bit sets, each indexed from its own range's
 * start.
 */
package kd.bos.olapServer2.metadata

import java.util.BitSet

/**
 * 由两个BitSet组成，分别存放firstRange和secondRange区间内的位
 */
class TwoBitSets(private val firstRange: IntRange, private val secondRange: IntRange) {
    private val standardBitSet: BitSet
    private val simpleBitSet: BitSet

    init {
        // The ranges may touch at one index; with 0..10 and 10..20, index 10 is read and set in
        // the first set, since that range is tested first.
        require(0 <= firstRange.start && firstRange.endInclusive <= secondRange.start)
        standardBitSet = BitSet(firstRange.count())
        simpleBitSet = BitSet(secondRange.count())
    }

    operator fun get(bitIndex: Int): Boolean {
        require(bitIndex >= 0)
        // Indexes outside both ranges read as false.
        return when (bitIndex) {
            in firstRange -> standardBitSet[bitIndex - firstRange.start]
            in secondRange -> simpleBitSet[bitIndex - secondRange.start]
            else -> false
        }
    }

    fun set(bitIndex: Int) {
        when (bitIndex) {
            in firstRange -> standardBitSet.set(bitIndex - firstRange.start)
            in secondRange -> simpleBitSet.set(bitIndex - secondRange.start)
            else -> throw IllegalArgumentException("bitIndex out of range")
        }
    }
}
