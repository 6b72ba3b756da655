package kd.bos.olapServer2.collections

import java.util.BitSet

/**
 * java.util.BitSet with Kotlin-style size properties, a typed clone, a subset test and an AND
 * that skips the bits below a start position.
 */
class BitSetEx : BitSet {
    constructor() : super()

    constructor(nbits: Int) : super(nbits)

    /**
     * 为true的位数量
     */
    val cardinality: Int
        get() = cardinality()

    /**
     * 最高的true位索引加1
     */
    val length: Int
        get() = length()

    override fun clone(): BitSetEx = super.clone() as BitSetEx

    /**
     * True when every bit set in other is also set here.
     */
    fun containsAll(other: BitSet): Boolean {
        var i = other.nextSetBit(0)
        while (i >= 0) {
            if (!get(i)) return false
            i = other.nextSetBit(i + 1)
        }
        return true
    }

    /**
     * ANDs with other from start onward; bits below start keep their values. For a set that has
     * no bit below start this equals a full and().
     */
    fun andWithStartPosition(other: BitSet, start: Int) {
        var i = nextSetBit(start)
        while (i >= 0) {
            if (!other.get(i)) clear(i)
            i = nextSetBit(i + 1)
        }
    }

    /**
     * Clears every bit outside [start, end], both ends inclusive.
     */
    fun clearOutOfRange(start: Int, end: Int) {
        if (start > 0) clear(0, start)
        val bitLength = length()
        if (end < bitLength - 1) clear(end + 1, bitLength)
    }
}
