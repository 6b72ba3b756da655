/*
 * Keeps a set of dimension-key combinations in a Roaring64NavigableMap by encoding each
 * combination as one long. The constructor maps each member id to its position within its
 * dimension and builds mixed-radix weights. A key's number is the sum of each position times its
 * dimension's weight. Construction fails when the product of the member counts exceeds
 * Long.MAX_VALUE, so encoded numbers stay inside a long.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigInteger

import kd.bos.olapServer2.collections.IMutableSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.tools.Res

import org.roaringbitmap.longlong.Roaring64NavigableMap

/**
 * 基于RoaringBitmap实现的数值集合
 * 维度内使用【整数序号】连续编码
 * 成员数:N
 * 维度数:M
 * 全部情况数:VALUE(N)^M
 * 维度成员映射关系使用hashmap 索引映射，使用乘法进制编码，上界为 [Long.MAX_VALUE] 维度成员的组合
 * 如果情况数超过[Long.MAX_VALUE]，则初始化时抛异常
 */
class RoaringLongBitSet(dimensionInfo: Array<List<Int>>) :
    IMutableSet<IDimensionKeys> {
    private val roar = Roaring64NavigableMap()

    //每维度映射成员编号和序号
    private val _dimensionInfo: Array<HashMap<Int, Int>>
    //进制数组，每一位的权重为前面各维度成员数之积
    private val _carryArray: LongArray

    init {
        var count = BigInteger.ONE
        _dimensionInfo = Array(dimensionInfo.size) { HashMap<Int, Int>() }
        _carryArray = LongArray(dimensionInfo.size)
        dimensionInfo.forEachIndexed { dimensionIndex, memberList ->
            memberList.forEachIndexed { index, i ->
                _dimensionInfo[dimensionIndex][i] = index
            }
            if (dimensionIndex == 0) {
                _carryArray[dimensionIndex] = (1L)
            } else {
                // Each weight is the previous dimension's member count times the previous weight.
                // For example, member counts 3, 4 and 2 give weights 1, 3 and 12.
                _carryArray[dimensionIndex] = (_dimensionInfo[dimensionIndex - 1].size * _carryArray[dimensionIndex - 1])
            }
            // The count uses BigInteger so that the product of the member counts cannot overflow
            // before it is checked.
            count *= BigInteger.valueOf(_dimensionInfo[dimensionIndex].size.toLong())
        }
        if (count > BigInteger.valueOf(Long.MAX_VALUE)) {
            throw Res.getNotSupportedException(Res.roaringLongBitSetException_1, count, Long.MAX_VALUE)
        }
    }

    //维度键值转成数字key
    private fun dimensionKeysToNumber(dimensionKeys: IDimensionKeys): Long {
        // A key must have exactly one entry per dimension. getValue throws for any member id that
        // was not listed at construction.
        require(dimensionKeys.count == _carryArray.size)

        // With weights 1 and 3, member positions (2, 1) encode as 2*1 + 1*3 = 5. The combination
        // (0, 2) encodes as 6, so each combination gets its own number.
        return (0 until dimensionKeys.count)
            .map { _dimensionInfo[it].getValue(dimensionKeys[it]) * _carryArray[it] }
            .sum()
    }

    /**
     * Returns true if the key was already present. Otherwise it adds the key and returns false.
     * When the key is absent, it is encoded twice.
     */
    override fun getOrPut(key: IDimensionKeys): Boolean {
        //找到key去重和找到key设为true操作一致
        //找到key，返回true，没找到设为true
        if (contains(key)) {
            return true
        } else {
            roar.add(dimensionKeysToNumber(key))
            return false
        }
    }

    override fun contains(key: IDimensionKeys): Boolean {
        return roar.contains(dimensionKeysToNumber(key))
    }
}
