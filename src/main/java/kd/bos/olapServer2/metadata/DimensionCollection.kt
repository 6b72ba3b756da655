/*
 * Holds a cube's dimensions in array order, reports its parent as Cube[name], and chooses how
 * dates are read from the dimensions it contains.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.expressions.BcmDateValueGetter
import kd.bos.olapServer2.metadata.expressions.BudgetDateValueGetter
import kd.bos.olapServer2.metadata.expressions.IDateValueGetter

class DimensionCollection
(
        elements: Array<Dimension>,
        private val parentName: String
) : ArrayMetadataCollection<Dimension>(elements) {

    override fun getParentName(): String {
        return "Cube[" + parentName + ']'
    }


    // Recomputed on every read: Year plus Period selects the Bcm getter even if BudgetPeriod also
    // exists, BudgetPeriod alone selects the budget getter, and otherwise a RuntimeException is
    // thrown.
    val dateValueGetter: IDateValueGetter
        get() {
            val budgetPeriod = tryGet("BudgetPeriod");

            return if ((tryGet(YEAR) != null && tryGet(PERIOD) != null)) {
                BcmDateValueGetter(this);
            } else if (budgetPeriod != null) {
                BudgetDateValueGetter(budgetPeriod)
            } else {
                throw java.lang.RuntimeException();
            }


        }

    companion object {
        const val BUDGET_PERIOD = "BudgetPeriod"
        const val YEAR = "Year"
        const val PERIOD = "Period"


    }
}
