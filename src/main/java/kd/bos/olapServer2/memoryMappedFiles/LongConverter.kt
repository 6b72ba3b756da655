package kd.bos.olapServer2.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Packs a tuple of member positions into one long as a mixed-radix number. Each dimension with
 * several values is one digit, y[position] - minValue, whose radix is maxValue - minValue + 1;
 * dimensions with a single value take no digit and come back as that value.
 */
class LongConverter(dimensionInfo: Array<IntArray>) : ILongConverter<IntArray> {

    /**
     * One digit: its dimension, the smallest value and the place value (carry) of the digit.
     */
    class MemberMap(val dimensionPosition: Int, val minValue: Int, maxValue: Int) {
        /**
         * Number of values of the digit.
         */
        val radix: Long = maxValue.toLong() - minValue + 1

        var carry: Long = 1L
            internal set

        override fun toString(): String {
            return "{pos:$dimensionPosition, min:$minValue, radix:$radix, carry:$carry}"
        }
    }

    private val _mappings: Array<MemberMap>
    private val _fixedMembers: IntArray

    /**
     * Product of all radices: every key is below it. With no variable dimension it is 1.
     */
    val maxValue: BigInteger

    init {
        _fixedMembers = IntArray(dimensionInfo.size)
        val list = mutableListOf<MemberMap>()
        dimensionInfo.forEachIndexed { i, dim ->
            when (dim.size) {
                // A dimension with no members cannot be encoded.
                0 -> throw NotSupportedException()
                1 -> _fixedMembers[i] = dim[0]
                else -> {
                    val min = dim.minOrNull()!!
                    val max = dim.maxOrNull()!!
                    if (min == max) _fixedMembers[i] = min else list.add(MemberMap(i, min, max))
                }
            }
        }
        _mappings = list.toTypedArray()
        var carry = BigInteger.ONE
        _mappings.forEach {
            // Carries past the long range are never used: such a converter is rejected by maxValue.
            it.carry = carry.toLong()
            carry *= BigInteger.valueOf(it.radix)
        }
        maxValue = carry
    }

    /**
     * Number of keys, so keys run from 0 until max. Only meaningful while maxValue fits a long.
     */
    override val max: Long
        get() = maxValue.toLong()

    override fun toX(y: IntArray): Long {
        var result = 0L
        for (mapping in _mappings) {
            result += mapping.carry * (y[mapping.dimensionPosition] - mapping.minValue)
        }
        return result
    }

    fun toX(y: IDimensionKeys): Long {
        var result = 0L
        for (mapping in _mappings) {
            result += mapping.carry * (y[mapping.dimensionPosition] - mapping.minValue)
        }
        return result
    }

    override fun toY(x: Long): IntArray {
        require(x >= 0)
        val data = _fixedMembers.copyOf()
        var rest = x
        // The highest digit first: its carry divides out the lower digits.
        for (i in _mappings.indices.reversed()) {
            val mapping = _mappings[i]
            val value = rest / mapping.carry
            rest -= value * mapping.carry
            data[mapping.dimensionPosition] = (value + mapping.minValue).toInt()
        }
        return data
    }

    /**
     * The same conversion with the digits unrolled into fields; toY stays here.
     */
    fun createSimdVersion(): ILongConverter<IntArray> = LongConverterSimd.create(_mappings, this)
}
