/*
 * Builds a piecewise expression unit from metadata kept in an XObject, which holds an ordered list
 * of piecewise pairs that each carry their own calc expression. A builder is created empty for
 * Jackson or copied from an existing PiecewiseExpressionUnit. build then turns every pair into its
 * runtime form against the same target member, dimensions and data scopes. visit reports the
 * builder itself to the walker first and then walks each pair's calc expression.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

open class PiecewiseExpressionUnitBuilder internal constructor(x: XObject) : ExpressionUnitBuilder(x) {

    /**
     * Jackson uses this parameterless constructor; it starts from a fresh XObject.
     */
    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    constructor(source: PiecewiseExpressionUnit) : this(XObject()) {
        // The copy runs inside XObject.loading keyed by the source's xId; select comes before the
        // pairs are copied in.
        XObject.loading(x, source.xId) {
            select(this)
            expressions.from(source.expressions)
        }
    }

    /**
     * Lazy, so one wrapper is made on first access over the list stored in EXPRESSIONS_FIELD; the
     * cast requires that field to hold an XObjectList.
     */
    val expressions by lazy {
        PiecewisePairBuilderCollection(x.getValue(EXPRESSIONS_FIELD) as XObjectList)
    }

    /**
     * The calc expression of each pair, in list order; JsonIgnore keeps this derived array out of
     * serialized output.
     */
    @get:JsonIgnore
    open val realExpressions
        get() = expressions.map { it.calcExpression }.toTypedArray()

    override fun build(
        target: Member,
        dimensions: DimensionCollection,
        cubeDataScopes: CubeDataScopeCollection
    ): ExpressionUnit {
        // Pairs are built in list order, and each gets the same target, dimensions and scopes.
        return PiecewiseExpressionUnit(
            x.id,
            target,
            expressions.map { it.build(target, dimensions, cubeDataScopes) }
        )
    }

    override fun visit(walker: ExpressionUnitBuilderWalker) {
        // The builder is visited with null as the second argument; the pair builders themselves
        // are never passed to the walker, only their calc expressions.
        walker.visit(this, null)
        expressions.forEach {
            it.calcExpression.visit(walker)
        }
    }


    companion object {

        val EXPRESSIONS_FIELD =
            XSystemFieldContainer.registerXObjectListField("expressions", 1451)

    }

}
