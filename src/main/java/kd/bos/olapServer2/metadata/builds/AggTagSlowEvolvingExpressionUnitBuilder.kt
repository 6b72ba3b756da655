/*
 * Builder for a slowly evolving tag expression. It wraps a nested AggTagExpressionUnitBuilder
 * whose XObject is stored as a field value of this builder's XObject. Building first builds the
 * base unit with the same target, dimensions and scopes, then wraps it with the observed property
 * names. Copying from an existing unit converts its base expression into a builder inside
 * XObject.loading.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.AggTagSlowEvolvingExpressionUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObject

class AggTagSlowEvolvingExpressionUnitBuilder : SlowEvolvingExpressionUnitBuilder {

    @JsonCreator
    constructor() : super(XObject()) {
        select(this)
    }

    constructor(x: XObject) : super(x) {}

    constructor(source: AggTagSlowEvolvingExpressionUnit) : super(XObject()) {
        XObject.loading(x, source.xId) {
            select(this);
            // The source's base expression goes through the source-based
            // AggTagExpressionUnitBuilder constructor, so it keeps its own xId and tags.
            baseExpression = AggTagExpressionUnitBuilder(source.baseExpression)
            observedPropertyNames = source.observedPropertyNames
        }
    }

    var baseExpression: AggTagExpressionUnitBuilder
        get() = AggTagExpressionUnitBuilder(x.getValue(BASE_EXPRESSION_FIELD) as XObject)
        set(value) {
            // Only the nested XObject is stored. The getter wraps it in a new builder on every
            // read, so changes made through either builder land in the same XObject.
            x.setValue(BASE_EXPRESSION_FIELD, value.x)
        }

    override fun build(target: Member, dimensions: DimensionCollection, cubeDataScopes: CubeDataScopeCollection): AggTagSlowEvolvingExpressionUnit {
        val bExp = baseExpression.build(target, dimensions, cubeDataScopes)
        // x.id is this builder's id, not the base expression's.
        return AggTagSlowEvolvingExpressionUnit(x.id, target, bExp, observedPropertyNames)
    }

    override fun visit(walker: ExpressionUnitBuilderWalker) {
        // Pre-order walk: this node is visited before its base expression.
        walker.visit(this, null)
        baseExpression.visit(walker)
    }
}
