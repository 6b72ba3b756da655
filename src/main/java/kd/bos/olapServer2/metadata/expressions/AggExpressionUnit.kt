/*
 * Holds a target member with a list of aggregation factors. The secondary constructors set the id
 * to -1 and, when no factors are given, start with an empty ArrayList that add can grow.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.tools.Res

class AggExpressionUnit(xId: Int,
                        target: Member,
                        private val _factors: Collection<AggFactor>
) : AggStaticExpressionUnit(xId, target) {

    constructor(target: Member) : this(-1, target, ArrayList())

    constructor(target: Member, factors: Collection<AggFactor>) : this(-1, target, factors)

    override val factors: Collection<AggFactor>
        get() = _factors

    fun add(elem: AggFactor) {
        // Only PLUS or SUBTRACT factors are accepted, and only when the backing collection is a
        // MutableList; any other operator raises the resource-defined runtime exception.
        if (elem.operator == AggOperators.PLUS || elem.operator == AggOperators.SUBTRACT) {
            if (_factors is MutableList<AggFactor>)
                _factors.add(elem)
            else
                throw NotSupportedException()
        } else {
            throw Res.getRuntimeException(Res.multiDimensionAggUnitException_1)
        }

    }
}
