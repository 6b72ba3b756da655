/*
 * Builds the slow-evolving variant of an aggregate-function unit, which pairs a base
 * aggregate-function builder with observed property names. The base builder is stored as a nested
 * XObject field. Its getter wraps that XObject in a new builder on each read, and its setter
 * stores the given builder's XObject. build first builds the base unit for the same member,
 * dimensions and scopes, then wraps it with this builder's id and observed names.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.AggFunSlowEvolvingExpressionUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObject

class AggFunSlowEvolvingExpressionUnitBuilder(x: XObject) : SlowEvolvingExpressionUnitBuilder(x) {
    @JsonCreator
    internal constructor() : this(XObject()) {
        ExpressionUnitBuilder.select(this)
    }
    internal constructor(source: AggFunSlowEvolvingExpressionUnit) : this(XObject()) {
        XObject.loading(x, source.xId) {
            ExpressionUnitBuilder.select(this)
            baseExpression = AggFunExpressionUnitBuilder(source.baseExpression)
            observedPropertyNames = source.observedPropertyNames
        }
    }

    /**
     * Each read returns a new wrapper over the same stored XObject, so edits through it reach this
     * builder's field even though the instances differ.
     */
    var baseExpression:AggFunExpressionUnitBuilder
        get() = AggFunExpressionUnitBuilder(x.getValue(BASE_EXPRESSION_FIELD) as XObject)
        set(value) {x.setValue(BASE_EXPRESSION_FIELD, value.x)}

    override fun build(target: Member, dimensions: DimensionCollection, cubeDataScopes: CubeDataScopeCollection): AggFunSlowEvolvingExpressionUnit{
        val bExp = baseExpression.build(target, dimensions, cubeDataScopes)
        return AggFunSlowEvolvingExpressionUnit(x.id, target, bExp, observedPropertyNames)
    }

    override fun visit(walker: ExpressionUnitBuilderWalker) {
        // Null is passed because this builder owns no factor list; the walk then descends into the
        // base expression.
        walker.visit(this, null)
        baseExpression.visit(walker)
    }
}
