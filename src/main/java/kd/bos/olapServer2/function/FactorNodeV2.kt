/*
 * A tree node with a name, optional storage type, shield rule and calculation expression, and an
 * optional list of child nodes that is created on the first addChildren call.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder

class FactorNodeV2 {

    constructor(name: String,
                storageType: String? = null,
                factors: ArrayList<FactorNodeV2>? = null,
                aggShieldRule: String? = null,
                calcExpression: ExpressionUnitBuilder? = null
    ) {
        this.name = name
        this.storageType = storageType
        this.factors = factors
        this.aggShieldRule = aggShieldRule
        this.calcExpression = calcExpression
    }

    val name:String
    var storageType:String?
    var factors:ArrayList<FactorNodeV2>?
    val aggShieldRule:String?
    var calcExpression:ExpressionUnitBuilder?

    fun addChildren(child: FactorNodeV2): FactorNodeV2 {
        // Reads factors into a local once, so the null check and the add act on the same list;
        // addChildren returns this so calls can be chained.
        val fs = factors
        val nfs = if (fs == null) {
            val r = ArrayList<FactorNodeV2>()
            factors = r
            r
        } else {
            fs
        }
        nfs.add(child)
        return this
    }

}
