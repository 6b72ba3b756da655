package kd.bos.olapServer2.collections

import kd.bos.olapServer2.tools.Res

/**
 * A bit set of the given size whose every bit is true, without storing any bit.
 */
internal class AlwaysTrueList(override val size: Int) : IImmutableBitSet {
    override operator fun get(index: Int): Boolean {
        if (index !in 0 until size)
            throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
        return true
    }

    override fun toString(): String = (0 until size).joinToString(",", "{", "}")
}
