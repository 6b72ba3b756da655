/*
 * Builds a date integer for each member of a budget period dimension and caches the results in an
 * array indexed by member position, so a lookup is one array read. A member name is split on dots,
 * and each part adds to a running sum. An FY part adds year times 10000, and an M part adds month
 * times 100. A Q or HF part adds its first month times 100. Any part that does not match, or whose
 * number does not parse, makes the whole name -1.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension

class BudgetDateValueGetter(private val budgetPeriodDimension: Dimension) : IDateValueGetter {
    private val budgetPeriodPosition: Int = budgetPeriodDimension.position
    private val budgetPeriodToInt = buildBudgetPeriodToInt()

    private fun buildBudgetPeriodToInt(): IntArray {
        val count = budgetPeriodDimension.members.standardMemberRealCount
        // Positions that no member fills keep -1.
        val result = IntArray(count)
        for (i in 0 until count) {
            result[i] = -1
        }

        for (m in budgetPeriodDimension.members) {
            result[m.position] = getDateValue(m.name)
        }
        return result
    }

    private fun getDateValue(period: String): Int {
        val dates = period.split('.')
        var result = 0
        for (date in dates) {
            if (date.startsWith("FY")) {
                val fy = date.substring(2).toIntOrNull() ?: return -1
                result += fy * 10000
            } else if (date.startsWith("M")) {
                val m = date.substring(1).toIntOrNull() ?: return -1
                result += m * 100
            } else if (date.startsWith("Q")) {
                val q = date.substring(1).toIntOrNull() ?: return -1
                result += (q * 3 - 2) * 100
            } else if (date.startsWith("HF")) {
                val hf = date.substring(2).toIntOrNull() ?: return -1
                result += (hf * 6 - 5) * 100
            } else {
                return -1
            }
        }
        return result
    }

    override fun getDateValue(key: IDimensionKeys): Int {
        return budgetPeriodToInt[key[budgetPeriodPosition]]
    }
}
