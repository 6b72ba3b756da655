/*
 * Holds the editable, XObject-backed form of an aggregate-function expression unit and turns it
 * into an AggFunExpressionUnit. Each property reads or writes a system field of the wrapped
 * XObject, so the only state the builder keeps itself is the lazily made factor wrapper. The copy
 * constructor loads a built unit's values back into fields. build reverses that: it parses the
 * operator string into a function and builds the predefined factors against the target member's
 * dimension members.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.AggFunExpressionUnit
import kd.bos.olapServer2.metadata.expressions.DragonMemberFunction
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class AggFunExpressionUnitBuilder(x: XObject) : ExpressionUnitBuilder(x) {
    @JsonCreator
    internal constructor() : this(XObject()) {
        // Runs the same select step as the copy constructor, so a builder made by Jackson and one
        // copied from a unit start alike.
        ExpressionUnitBuilder.select(this)
    }
    internal constructor(source: AggFunExpressionUnit) : this(XObject()) {
        // Fields are written inside XObject.loading with the source's xId, tying the stored object
        // to the unit it came from.
        XObject.loading(x, source.xId) {
            ExpressionUnitBuilder.select(this)
            aggOperatorExpression = source.aggOperatorExpression
            usingPredefinedFactors = source.usingPredefinedFactors
            predefinedFactors.from(source.predefinedFactors)
        }
    }

    companion object {
        val AGG_OPERATOR_EXPRESSION_FIELD = XSystemFieldContainer.registerNotNullStringField("aggOperatorExpression", 1801)
        val USING_PREDEFINED_FACTORS_FIELD = XSystemFieldContainer.registerBooleanField("usingPredefinedFactors", 1802)
        val PREDEFINED_FACTORS_FIELD = XSystemFieldContainer.registerXObjectListField("predefinedFactors", 1803)
    }

    var aggOperatorExpression:String
        get() = x.getValue(AGG_OPERATOR_EXPRESSION_FIELD) as String
        set(value) {x.setValue(AGG_OPERATOR_EXPRESSION_FIELD, value)}
    var usingPredefinedFactors:Boolean
        get() = x.getValue(USING_PREDEFINED_FACTORS_FIELD) as Boolean
        set(value) {x.setValue(USING_PREDEFINED_FACTORS_FIELD, value)}
    /**
     * Created on first access and then reused, so every caller shares one wrapper over the stored
     * XObjectList.
     */
    val predefinedFactors:AggFactorBuilderCollection by lazy {
        AggFactorBuilderCollection(x.getValue(PREDEFINED_FACTORS_FIELD) as XObjectList)
    }

    override fun build(target: Member, dimensions: DimensionCollection, cubeDataScopes: CubeDataScopeCollection): AggFunExpressionUnit {
        val optFunStr = aggOperatorExpression
        // The unit keeps both the original text and the function parsed from it.
        val optFun = DragonMemberFunction.toAggOperatorsFunction(optFunStr)
        return AggFunExpressionUnit(x.id,
                target,
                optFunStr,
                usingPredefinedFactors,
                predefinedFactors.build(target.dimension.members),
                optFun)
    }
    override fun visit(walker: ExpressionUnitBuilderWalker) {
        // The walker sees the builder with its factor collection first, then each factor on its
        // own.
        walker.visit(this, predefinedFactors)
        predefinedFactors.forEach {walker.visit(it) }
    }

    override fun toString(): String = "fun:${aggOperatorExpression}"

}
