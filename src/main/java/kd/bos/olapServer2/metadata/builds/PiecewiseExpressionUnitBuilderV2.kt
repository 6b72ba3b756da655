/*
 * Extends the piecewise builder with an optional base expression stored beside the inherited pair
 * list. Construction follows the parent's two paths, and copying from a PiecewiseExpressionUnitV2
 * also converts its base expression. realExpressions, build and visit all run the inherited pair
 * handling and then add the base expression when one is present, so the base always comes after
 * the pairs.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnitV2
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class PiecewiseExpressionUnitBuilderV2 internal constructor(x: XObject)
    : PiecewiseExpressionUnitBuilder(x) {


    /**
     * Delegating to the internal constructor skips the parent's secondary constructors and their
     * select calls, so select(this) is made here.
     */
    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    constructor(source: PiecewiseExpressionUnitV2) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            // The base expression is converted with from and stored before the pair list is
            // copied.
            baseExpression = from(source.baseExpression)
            expressions.from(source.expressions)
        }

    }

    /**
     * Nothing is cached: every get reads the field and resolves it through select, and every set
     * stores select(value); null means there is no base expression.
     */
    var baseExpression: ExpressionUnitBuilder?
        get() {
            return select(x.getValueWithNull(BASE_EXPRESSION_FIELD) as XObject?)
        }
        set(value) {
            x.setValue(BASE_EXPRESSION_FIELD, select(value))
        }

    /**
     * Example: pairs with expressions A and B plus base C give [A, B, C]; without a base, the
     * parent's [A, B] is returned as is.
     */
    @get:JsonIgnore
    override val realExpressions: Array<ExpressionUnitBuilder>
        get() {
            val baseExpressionTmp = baseExpression
            if (baseExpressionTmp != null) {
                val realExpressionsTmp = super.realExpressions.toMutableList()
                realExpressionsTmp.add(baseExpressionTmp)
                return realExpressionsTmp.toTypedArray()
            }
            return super.realExpressions
        }


    override fun build(
        target: Member,
        dimensions: DimensionCollection,
        cubeDataScopes: CubeDataScopeCollection
    ): ExpressionUnit {
        // The base expression is built before the pairs; a missing base is passed on as null.
        return PiecewiseExpressionUnitV2(
            x.id,
            target,
            baseExpression?.build(target, dimensions, cubeDataScopes),
            expressions.map { it.build(target, dimensions, cubeDataScopes) }
        )
    }

    override fun visit(walker: ExpressionUnitBuilderWalker) {
        // Walk order is this builder, then the pair expressions, then the base expression.
        super.visit(walker)
        baseExpression?.visit(walker)
    }


    companion object {

        /**
         * Nullable, unlike the pair list; an absent value means no base expression.
         */
        val BASE_EXPRESSION_FIELD = XSystemFieldContainer.registerXObjectField(
            "baseExpression",
            1452
        )


    }

}
