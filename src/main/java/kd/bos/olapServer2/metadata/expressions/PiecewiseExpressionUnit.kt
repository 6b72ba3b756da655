/*
 * Formula built from prioritized segments, each pairing an optional scope with a calculation. Its
 * factors combine the factors of all segments. isCalculated picks the first segment whose scope
 * matches the key, unless the target has proxy members, in which case a negative proxy lookup
 * means the value is calculated.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.collections.CombinedCollection
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.EmptyProxyMemberList
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.PiecewisePair

/**
 * 公式 即calc
 */
open class PiecewiseExpressionUnit(xId: Int, target: Member, _expressions: List<PiecewisePair>) : ExpressionUnit(xId, target) {

    /**
     * 降序排列 后面的覆盖前面的
     */
    val expressions: List<PiecewisePair> = _expressions.sortedByDescending { it.priority }

    override val factors: Collection<AggFactor> = CombinedCollection(expressions.map { it.calcExpression.factors })
    override fun isCalculated(key: IDimensionKeys): Boolean {
        val proxyMembers = target.proxyMembers
        if (proxyMembers == EmptyProxyMemberList) {
            // Segments with priorities 1 and 5 are tried as 5 then 1; if no scope matches, the key
            // counts as stored.
            for (expression in expressions) {
                val range = expression.scope
                if (range == null || range.test(key)) {
                    val lambda = expression.calcExpression
                    return lambda !is StoredUnit
                }
            }
            return false
        }
        return proxyMembers.getProxyMember(key) < 0
    }

    /**
     * Gives the unit the id -1, as used by ExpressionUnit.create.
     */
    constructor(target: Member, expression: List<PiecewisePair>) : this(-1, target, expression)
}
