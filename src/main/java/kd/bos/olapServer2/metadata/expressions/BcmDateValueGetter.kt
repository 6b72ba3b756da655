/*
 * Combines a key's Year and Period members into one comparable integer, year times 10000 plus a
 * period part, or -1 when it cannot. The instance looks up the Year and Period dimensions once;
 * the companion functions read the key's member in each dimension and derive the two parts. Each
 * part is taken from the member's intC0 when that is positive, otherwise parsed from the member
 * name.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection

class BcmDateValueGetter(dimensions: DimensionCollection) : IDateValueGetter {
    override fun getDateValue(key: IDimensionKeys): Int {
        // Either dimension missing from the collection makes every key yield -1.
        return if (yearDim != null && periodDim != null) {
            getDateValue(yearDim, periodDim, key)
        } else {
            -1
        }
    }

    private val yearDim = dimensions.tryGet("Year")
    private val periodDim = dimensions.tryGet("Period")

    companion object {
        /**
         * 计算日期值
         */
        fun getDateValue(yearDim: Dimension, periodDim: Dimension, key: IDimensionKeys): Int {
            val y = getYearValue(yearDim, key)
            val p = getPeriodValue(periodDim, key)
            // A year part that cannot be derived makes y equal -1, and a period part that cannot
            // be derived makes p equal -1; either one rejects the key. For example, FY2022 with
            // Q_Q1 gives 20220000 + 399 = 20220399.
            if (y > 0 && 0 <= p && p < 10000)
                return y + p
            return -1
        }

        /**
         * 计算年的日期值，如果c0不大于0，则使用名称，如FY2022的值为20220000。
         * @param yearDim 年维度。
         * @param key 维度值。
         * @return int值。
         */
        private fun getYearValue(yearDim: Dimension, key: IDimensionKeys): Int {
            // The key holds, at the dimension's position, the index of the member in that
            // dimension.
            val m = yearDim.members[key[yearDim.position]]
            val v1 = m.builtinFields.intC0
            if (v1 > 0)
                return v1
            if (m.name.startsWith("FY")) {
                val s = m.name.substring(2)
                val v2 = s.toIntOrNull()
                if (v2 != null) {
                    return v2 * 10000
                }
            }
            return -1
        }

        /**
         * 计算期间的日期值，如果c0不大于0，则使用名称推算：
         * 1、月度成员M_M：月 * 100，如M_M1的值为100，M_M12的值为1200。
         * 2、季度成员Q_Q/M_Q：取该季最后一个月 * 100 + 99，如一季度的值为399。
         * 3、半年成员M_HF：取该半年最后一个月 * 100 + 99，如上半年的值为699。
         * 无法推算时返回-1。
         * @param periodDim 期间维度。
         * @param key 维度值。
         * @return int值。
         */
        private fun getPeriodValue(periodDim: Dimension, key: IDimensionKeys): Int {
            val periodMember = periodDim.members[key[periodDim.position]]
            val c0 = periodMember.builtinFields.intC0
            if (c0 > 0)
                return c0
            val n = periodMember.name
            if (n.startsWith("M_M")) {
                val s = n.substring(3)
                val m = s.toIntOrNull()
                if (m != null) {
                    return m * 100;
                }
            } else if (n.startsWith("Q_Q") || n.startsWith("M_Q")) {
                val s = n.substring(3)
                val q = s.toIntOrNull()
                if (q != null) {
                    // For example, q = 2 gives (2 * 3 + 1) * 100 - 1 = 699, which is month 6 times
                    // 100 plus 99.
                    return (q * 3 + 1) * 100 - 1
                }
            } else if (n.startsWith("M_HF")) {
                val s = n.substring(4)
                val hf = s.toIntOrNull()
                if (hf != null) {
                    // For example, hf = 2 gives (2 * 6 + 1) * 100 - 1 = 1299.
                    return (hf * 6 + 1) * 100 - 1
                }
            }
            return -1
        }
    }
}
