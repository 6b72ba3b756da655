/*
 * Describes, per dimension, which member position a factor or target reads instead of the current
 * row's member, plus an optional measure override. Subclasses supply count, the per-dimension
 * lookup and overrideCount. The companion splits path text into a dimension part and a member
 * part, and counts how many target cells one factor value feeds.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigInteger

import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection

/**
 * 覆盖数据：按维度位置给出被覆盖的成员位置，-1 表示该维度不覆盖（取当前行的成员），-2 表示空范围。
 * overrideMeasure 不小于 0 时覆盖度量（读取同一单元格上的另一个度量）。
 * 用作因子与计算目标的标识，相等的覆盖数据有相同的哈希值。
 */
abstract class OverrideData(val dimensions: DimensionCollection, val overrideMeasure: Int) : IDimensionFilterCollection {

    /**
     * 维度个数。
     */
    abstract val count: Int

    /**
     * 某维度上覆盖的成员位置，-1 为不覆盖，-2 为空范围。
     */
    abstract operator fun get(dimensionIndex: Int): Int

    /**
     * 被覆盖的维度个数。
     */
    abstract val overrideCount: Int

    internal abstract fun createOverrideDimensionGroup(): OverrideDimensionGroup

    /**
     * 以"维度.成员"的形式列出被覆盖的维度，逗号分隔。
     */
    override fun toString(): String {
        val sb = StringBuilder()
        for (i in 0 until count) {
            val value = get(i)
            // Dimensions left at the current row's member are omitted from the text.
            if (value == -1) continue
            if (sb.isNotEmpty()) sb.append(',')
            val dimension = dimensions[i]
            sb.append(dimension.name).append('.')
            // Any negative value other than -1 prints as Dim.[]; e.g. Material overridden to
            // member 001 together with measure 2 prints Material.001,#2.
            if (value >= 0) sb.append(dimension.members[value].name) else sb.append("[]")
        }
        if (overrideMeasure >= 0) {
            if (sb.isNotEmpty()) sb.append(',')
            sb.append('#').append(overrideMeasure)
        }
        return sb.toString()
    }

    companion object {
        /**
         * 把"维度.成员"（或"维度:成员"）形式的路径在第一个分隔符处分为维度名与成员名两部分；
         * 没有分隔符时只有维度名一部分。
         */
        fun parseSplitData(path: String): List<String> {
            // The first ':' or '.' wins, so "A.B.C" gives ["A", "B.C"] and " A : B " gives ["A",
            // "B"].
            val i = path.indexOfFirst { it == ':' || it == '.' }
            return if (i < 0) listOf(path.trim()) else listOf(path.substring(0, i).trim(), path.substring(i + 1).trim())
        }

        /**
         * 广播系数：因子的一个值被用于多少个目标单元格。
         * 目标不覆盖而因子覆盖（或因子所在的关联立方体没有）的维度上，因子的一个值会广播到该维度的全部成员，
         * 成员个数取指令过滤器上的成员数，没有过滤器时取维度的全部成员数，各维度的个数相乘。
         */
        fun broadcastCoefficient(data: OverrideData, target: OverrideData, cmdFilter: DimensionFilterCollection, linkedCubes: ILinkedCubeWorkspaceCollection): BigInteger {
            var result = BigInteger.ONE
            val mainDimensions = target.dimensions
            for (i in 0 until target.count) {
                // Dimensions that the target fixes, or marks empty with -2, never multiply the
                // count.
                if (target[i] != -1) continue
                val broadcast = if (data is OverrideOtherCubeData) {
                    // Linked-cube factors are indexed in the linked cube's dimension order; a main
                    // dimension with no counterpart there (negative mapping) counts as broadcast.
                    val linkedPosition = linkedCubes.getCubeRelation(data.cubeId).tryMapToLinked(i)
                    linkedPosition < 0 || data[linkedPosition] != -1
                } else {
                    data[i] != -1
                }
                if (broadcast) {
                    val dimension = mainDimensions[i]
                    // Example: the target fixes nothing on dimensions A and B, the factor fixes A,
                    // and the command filter keeps 12 members of A, so the result is 12; if the
                    // factor also fixed B, which has no filter and 5 real members, the result
                    // would be 60.
                    val size = cmdFilter[dimension]?.members?.size ?: dimension.members.realCount
                    result = result.multiply(BigInteger.valueOf(size.toLong()))
                }
            }
            return result
        }
    }
}
