/*
 * Piecewise unit with an optional base formula whose factors are placed before the segment
 * factors; without a base, the factors are those of the parent.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.PiecewisePair

class PiecewiseExpressionUnitV2(xId: Int, target: Member, val baseExpression: ExpressionUnit?, expressions: List<PiecewisePair>) : PiecewiseExpressionUnit(xId, target, expressions) {
    override val factors: Collection<AggFactor>
        get() = if (baseExpression == null) {
            super.factors
        } else {
            // A new collection is built on every read.
            baseExpression.factors + super.factors
        }
}
