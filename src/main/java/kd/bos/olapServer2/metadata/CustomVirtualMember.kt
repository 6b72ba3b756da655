/*
 * Defines a virtual member whose value is a sum of signed factors, and builds its expression in
 * two forms. The original form wraps the factors exactly as given. The expanded form is built once
 * per scenario type and cached. In it, each dynamically calculated factor is replaced by that
 * factor's own expanded factors, so callers get plus and minus terms on other members.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit

/**
 * 自定义虚拟成员
 */

class CustomVirtualMember(
    override val name: String,
	position: Int,
	parentPointer: IMetadataPointer<out Dimension>,
	private val factors: Collection<AggFactor>) : VirtualMember(position, parentPointer) {

	/**
	 * Built on the first call of tryGetOriginal and reused afterwards.
	 */
	private val originalExp = lazy {
        AggExpressionUnit(this, factors)
    }

	/**
	 * One cache per scenario type, because realStorageType takes the scenario, so the same factor
	 * may be dynamic in one and stored in the other.
	 */
	private val expandedExp4DSAsS = lazy { getExpandedExp(ScenarioTypes.DSAsStored) }
	private val expandedExp4DSAsD = lazy { getExpandedExp(ScenarioTypes.DSAsDynamicCalc) }

    override fun tryGetOriginal(): ExpressionUnit {
        return originalExp.value
    }

    // 动态计算的因子展开为其表达式因子，减法时各因子运算符取反
    private fun getExpandedExp(scenarioType : ScenarioTypes) : AggExpressionUnit {
        val list = this.factors.flatMap {
            factor->
            if( factor.factor.realStorageType(scenarioType) == MemberStorageTypes.DynamicCalc) {
                // A dynamic factor whose expansion is null adds no factors, and any operator other
                // than PLUS or SUBTRACT throws.
                when (factor.operator) {
                    AggOperators.PLUS -> factor.factor.tryGetExpandedExpression(scenarioType)?.factors ?: emptyList()
                    // Subtracting an expanded factor flips every inner sign: for -X where X
                    // expands to A - B, the result is -A + B.
                    AggOperators.SUBTRACT -> factor.factor.tryGetExpandedExpression(scenarioType)?.factors?.map {
                        when (it.operator) {
                            AggOperators.PLUS -> AggFactor(it.factor, AggOperators.SUBTRACT)
                            AggOperators.SUBTRACT -> AggFactor(it.factor, AggOperators.PLUS)
                            else -> throw RuntimeException()
                        }
                    } ?: emptyList()
                    else -> throw RuntimeException()
                }
            }
            else {
                when (factor.operator) {
                    AggOperators.PLUS -> listOf(factor)
                    AggOperators.SUBTRACT -> listOf(AggFactor(factor.factor, AggOperators.SUBTRACT))
                    else -> throw RuntimeException()
                }
                listOf(factor)
            }
        }

        return AggExpressionUnit(this, list)
    }

    /**
     * 尝试获取指定场景下展开后的表达式单元
     */
    override fun tryGetExpandedExpression(scenarioType : ScenarioTypes): ExpressionUnit {
        // Both scenario types are covered, and each returns its own lazily built expansion.
        return when(scenarioType){
            ScenarioTypes.DSAsStored -> expandedExp4DSAsS.value
            ScenarioTypes.DSAsDynamicCalc -> expandedExp4DSAsD.value
        }
    }

}
