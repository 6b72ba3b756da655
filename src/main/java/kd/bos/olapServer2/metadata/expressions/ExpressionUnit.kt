/*
 * Base for a formula attached to one member of a dimension: subclasses supply the factors and
 * decide per cell key whether the value is calculated. The companion builds a unit from an
 * aggregation source. It returns null when dynamic calculation is enabled for a calculated member
 * without a rule expression. If the member's original unit is already piecewise, it wraps a new
 * aggregation unit as a single segment. Otherwise it returns the plain aggregation unit. Two
 * extension checks decide whether a possibly null unit may use the date-scope tree evolution or
 * the none-tree path.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.BlackWhiteScope
import kd.bos.olapServer2.metadata.DateScope
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.PiecewisePair
import kd.bos.olapServer2.metadata.StoredCubeDataScopeCombination
import kd.bos.olapServer2.metadata.builds.CubeDataScopeType
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res

/**
 * 某一个维度 上面的一个成员的多维公式
 */
abstract class ExpressionUnit(xId: Int, val target: Member) : AbstractMetadata(xId) {

    abstract val factors: Collection<AggFactor>

    abstract fun isCalculated(key: IDimensionKeys): Boolean

    /**
     * Rejects a unit with no factors, for example when every right-hand item of the source was
     * skipped by createAggExpressionUnit.
     */
    fun check() {
        if (factors.isEmpty()) {
            throw Res.getRuntimeException(Res.multiDimensionAggUnitException_2)
        }
    }

    /**
     * Filled on the first read of factorBitmap and never cleared, so factors must not change after
     * that read.
     */
    private var _factorBitmap: Collection<Member>? = null

    open val factorBitmap: Collection<Member>
        get() =
            _factorBitmap ?: (if (factors.size > 512) {
                val f = DimensionFilter(target.dimension)
                f.members.addAll(factors.asSequence().map { it.factor })
                f.freeze()
                f.members
            } else factors.map { it.factor }).also { _factorBitmap = it }


    companion object {
        fun create(axisDimension: Dimension, source: AggExpression): ExpressionUnit? {
            val members = axisDimension.members
            val leftMember = members[source.expressLeft]
            // With dynamic calculation enabled, a calculated member without an enabled rule
            // expression gets no unit, so the caller receives null.
            if (dynamicCalcEnabled && leftMember.storageType.isCalculated && !leftMember.enabledRuleExpression)
                return null

            val targetOriginalUnit = leftMember.tryGetOriginal()

            // 当前表达式既是存储成员的 原始表达式 又有算式的情况
            if (leftMember.storageType.isCalculated && targetOriginalUnit is PiecewiseExpressionUnit) {

                val expressions = targetOriginalUnit.expressions
                // Because isCalculated stops at the first matching segment, a scopeless first
                // segment that is not a stored unit matches every key; in that case null is
                // returned.
                if (expressions.isNotEmpty() && expressions[0].scope == null && expressions[0].calcExpression !is StoredUnit)
                    return null
                // 当表达式是存储成员的 表达式的第一段 ，putToV1, 而表达式是算式的 ，转换成分段公式
                val scope = StoredCubeDataScopeCombination(expressions)
                val expressionUnit = createAggExpressionUnit(source, members, leftMember)
                return PiecewiseExpressionUnit(leftMember, listOf(PiecewisePair(0, scope, CubeDataScopeType.PRIVATE_SCOPE, expressionUnit)))
            }

            return createAggExpressionUnit(source, members, leftMember)
        }

        /**
         * Converts each right-hand item into a basic factor against the dimension's members and
         * skips items for which createBasicAggFactor returns null, so the list may end up empty,
         * which check rejects.
         */
        private fun createAggExpressionUnit(source: AggExpression, members: MemberCollection, leftMember: Member): AggExpressionUnit {
            val aggFactors = ArrayList<AggFactor>(source.expressRight.size)
            for (it in source.expressRight) {
                val factor = AggFactor.createBasicAggFactor(it, members)
                if (factor != null) {
                    aggFactors.add(factor)
                }
            }
            return AggExpressionUnit(leftMember, aggFactors)
        }

        /**
         * Null and plain aggregation units qualify; a piecewise unit qualifies only if every
         * segment computes through a stored or aggregation unit and is unscoped or uses a
         * black/white scope whose entries are all DateScope; any other unit does not qualify.
         */
        fun ExpressionUnit?.supportDateScopeTreeEvolution(): Boolean {
            if (this == null) return true
            if (this is AggExpressionUnit) return true
            if (this is PiecewiseExpressionUnit) {
                return this.expressions.all {
                    val calc = it.calcExpression
                    val scope = it.scope
                    (calc is StoredUnit || calc is AggExpressionUnit) && (scope == null || (scope is BlackWhiteScope && scope.whites.all { it is DateScope } && scope.blacks.all { it is DateScope }
                            ))
                }
            }
            return false
        }

        /**
         * Null and non-piecewise units always return true.
         */
        fun ExpressionUnit?.supportNoneTreeEvolution(): Boolean{
            //当分段公式存在嵌套迭代计算时、不走进度树、防止递归计算取得 /都是单层的分段公式
            if(this is PiecewiseExpressionUnit && this.expressions.any { it.calcExpression is AggExpressionUnit && it.calcExpression.factors.any { it.factor.tryGetOriginal() is PiecewiseExpressionUnit } }){
                return false
            }
            return true
        }
    }

}
