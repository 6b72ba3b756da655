/*
 * Evaluates one aggregation expression on the main dimension. The init turns the left side into
 * the target and each right-side item into a factor registered in a FactorCollection. execute
 * reads each factor's value from the scope and folds the values with DragonEngine arithmetic.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.tools.Res

/**
 * 主维度上的汇总计算单元：目标成员 = 因子成员按各自的运算符（+ - * /）依次运算。
 */
class AggComputingUnit(
    dimensions: DimensionCollection,
    private val expression: AggExpression,
    mainDimension: Dimension,
    override val computeMode: ComputeMode
) : IComputingUnit {
    private val aggFactors: Array<AggFactor>
    private val factorArray: Array<Factor>

    override val target: OverrideData
    override val factors: IFactorCollection

    init {
        val members = mainDimension.members
        target = OverrideSingleData(dimensions, mainDimension.position, members[expression.expressLeft].position)
        aggFactors = expression.expressRight.map { AggFactor.createFrom(it, members) }.toTypedArray()
        val factorCollection = FactorCollection()
        // factorArray[i] is the registered handle for aggFactors[i]; execute relies on the two
        // arrays sharing indexes.
        factorArray = Array(aggFactors.size) {
            factorCollection.register(OverrideSingleData(dimensions, mainDimension.position, aggFactors[it].factor.position))
        }
        factors = factorCollection
    }

    override fun execute(scope: IComputingScope): Any? {
        var result: Any? = null
        for (i in aggFactors.indices) {
            val value = scope.getValue(factorArray[i])
            // The fold runs strictly left to right with no operator precedence, e.g. factors +A,
            // -B, *C with values 5, 2, 3 give (5 - 2) * 3 = 9. A leading subtract negates the
            // first value, while a leading multiply or divide just takes it. With no right-side
            // items, execute returns null.
            result = if (i == 0) {
                if (aggFactors[i].operator == AggOperators.SUBTRACT) DragonEngine.negate(value) else value
            } else {
                when (aggFactors[i].operator) {
                    AggOperators.PLUS -> DragonEngine.add(result, value)
                    AggOperators.SUBTRACT -> DragonEngine.sub(result, value)
                    AggOperators.MULTIPLY -> DragonEngine.multiply(result, value)
                    AggOperators.DIVIDE -> DragonEngine.div(result, value)
                    else -> throw Res.getNotSupportedException(Res.aggComputingUnitException_1, aggFactors[i].operator)
                }
            }
        }
        return result
    }

    override fun toString(): String = expression.toString()
}
