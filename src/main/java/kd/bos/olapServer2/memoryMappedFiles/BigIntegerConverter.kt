/*
 * Packs an array of dimension member positions into one BigInteger and back, as a mixed-radix
 * number. A dimension with one allowed member is fixed and takes no digit, and an empty one is
 * rejected. Every other dimension gets a MemberMap that turns a member into a digit below its
 * maxValue. The init block gives each map a carry equal to the product of the maxValues before it.
 * toX sums digit * carry, and toY divides back from the highest digit, filling the fixed
 * dimensions from a copy of their members.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer2.collections.IConverter
import kd.bos.olapServer2.common.NotSupportedException

internal class BigIntegerConverter(dimensionInfo: Array<IntArray>) : IConverter<BigInteger, IntArray> {
    /**
     * This is the product of all digit ranges, so keys from toX lie in 0 until maxValue; with no
     * non-fixed dimension it is 1.
     */
    val maxValue: BigInteger get() = run {
        var carry = BigInteger.ONE
        _mappings.forEach {
            carry *= it.maxValue.toBigInteger()
        }
        carry
    }

    /**
     * 维度成员数组 中的非固定维度<->值(为数组所提供的维度成员集合中的位置). (正向和逆向)
     */
    private val _mappings: Array<MemberMap>
    private val _fixedMembers: IntArray

    init {
        _fixedMembers = IntArray(dimensionInfo.size)
        val list = mutableListOf<MemberMap>()
        dimensionInfo.forEachIndexed { i, dim ->
            when (dim.size) {
                0 -> throw NotSupportedException()
                1 -> _fixedMembers[i] = dim.first()
                else -> list.add(MemberMap(i, dim))
            }
        }
        this._mappings = list.toTypedArray()
        var carry = BigInteger.ONE
        _mappings.forEach {
            it.carry = carry
            carry *= (it.maxValue).toBigInteger()
        }
    }

    private fun createDimensionKeys(): IntArray =
        _fixedMembers.copyOf()

    private class MemberMap(val dimensionPosition: Int, members: IntArray) {
        /**
         * 成员映射
         */
        val mapping: IntArray
        val maxValue: Int
        var carry = BigInteger.ONE
            set(value) {
                field = value
            }

        init {
            val max = members.maxOrNull() ?: 0

            //使用映射模式
            if (members.size <= 64 && max >= (1 shl 10) || members.size <= 32 && max >= (1 shl 7) || members.size <= 4 && max >= (1 shl 5)) {
                val m = IntArray(members.size)
                //排序后，位置即从0开始的值，正向映射时可通过二分法查找。逆向映射时可直接使用.
                members.forEachIndexed { index, i -> m[index] = i }
                m.sort()
                mapping = m
                //需要使用集合的长度作为映射位。
                maxValue = members.size
            } else {
                mapping = IntArray(0)
                // In direct mode the digit is the member position itself.
                maxValue = max + 1
            }

        }

        fun memberToValue(memberPosition: Int): Int {
            return if (mapping.size == 0)
                memberPosition
            else if (mapping.size < 16) {
                var i = 0
                val len = mapping.size
                while (i < len) {
                    if (mapping[i] == memberPosition)
                        return i
                    i++
                }
                throw IllegalArgumentException("Failed requirement.")
            } else {
                val index = mapping.binarySearch(memberPosition)
                require(index >= 0)
                index
            }
        }

        fun valueToMember(value: Int): Int {
            return if (mapping.size == 0)
                value
            else
                mapping[value]
        }

        override fun toString(): String {
            return "{pos:$dimensionPosition, max:$maxValue, mapping:$mapping"
        }

    }

    override fun toX(y: IntArray): BigInteger {
        var result = BigInteger.ZERO
        if (_mappings.isEmpty()) {
            return result
        }
        var mapping = _mappings[0]
        result = mapping.memberToValue(y[mapping.dimensionPosition]).toBigInteger()
        val len = _mappings.size
        var i = 1
        while (i < len) {
            mapping = _mappings[i]
            val value = mapping.memberToValue(y[mapping.dimensionPosition])
            result += mapping.carry * value.toBigInteger()
            i++
        }
        return result
    }

    override fun toY(x: BigInteger): IntArray {
        //维度成员重复使用计算结果
        var pre: BigInteger? = null
        var carry: BigInteger? = null
        val data = createDimensionKeys()

        if (_mappings.isEmpty()) {
            return data
        }
        var mapping = _mappings[_mappings.size - 1]
        pre = mapping.carry

        // The last map has the largest carry, so division gives its digit directly. E.g. with
        // carries 1 and 5, x = 13 gives 2, then 13 rem 5 / 1 = 3.
        var value = (x / pre)
        data[mapping.dimensionPosition] = mapping.valueToMember(value.toInt())

        var i = _mappings.size - 2
        while (i >= 0) {
            mapping = _mappings[i]
            carry = mapping.carry
            // The remainder by the next higher carry drops the higher digits before dividing by
            // this map's carry.
            value = (x.remainder(pre!!) / carry!!)
            data[mapping.dimensionPosition] = mapping.valueToMember(value.toInt())
            i--
            pre = carry
        }
        return data
    }

}
