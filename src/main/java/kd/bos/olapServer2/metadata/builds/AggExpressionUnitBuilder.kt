/*
 * Builds an aggregation expression as an ordered list of named factors, each added with a plus or
 * subtract operator and kept in the XObject list under the "factors" field. A builder can start
 * empty through the JSON creator, wrap an existing XObject, or be filled from a built
 * AggExpressionUnit inside XObject.loading using that unit's xId. build resolves every factor
 * against the members of the target's own dimension and wraps the results in an AggExpressionUnit
 * keyed by this XObject's id.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class AggExpressionUnitBuilder : ExpressionUnitBuilder {
    constructor(x: XObject) : super(x)

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    constructor(source: AggExpressionUnit) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            factors.from(source.factors)
        }
    }

    /**
     * Created on first use from the list held in FACTORS_FIELD, so later reads and adds all work
     * on that one collection backed by the stored list.
     */
    val factors: AggFactorBuilderCollection by lazy { AggFactorBuilderCollection(x.getValue(FACTORS_FIELD) as XObjectList) }


    fun plus(factorName: String, id: String? = null): AggExpressionUnitBuilder {
        val builder = AggFactorBuilder()
        builder.name = factorName
        // Without an explicit id, one is made from the count before the add, so the first factor
        // gets "f0" and the second "f1"; a given id is kept as is and not checked for uniqueness
        // here.
        builder.id = id ?: "f${factors.size}"
        builder.aggOperator = AggOperators.PLUS
        factors.add(builder)
        return this
    }

    fun subtract(factorName: String, id: String? = null): AggExpressionUnitBuilder {
        val builder = AggFactorBuilder()
        builder.name = factorName
        // Same id rule as plus; only the stored operator differs.
        builder.id = id ?: "f${factors.size}"
        builder.aggOperator = AggOperators.SUBTRACT
        factors.add(builder)
        return this
    }

    override fun visit(walker: ExpressionUnitBuilderWalker) {
        // The walker sees the unit together with its factor list first, then each factor in list
        // order.
        walker.visit(this, factors)
        factors.forEach { walker.visit(it) }
    }

    /**
     * Factor names are looked up only among the members of the target member's own dimension.
     */
    override fun build(
        target: Member,
        dimensions: DimensionCollection,
        cubeDataScopes: CubeDataScopeCollection
    ): ExpressionUnit = AggExpressionUnit(
        this.x.id,
        target,
        factors.build(target.dimension.members)
    )

    override fun toString(): String {
        // Each entry is the operator's string form, then the name and a space, with entries joined
        // by joinToString's default ", " separator.
        return factors.joinToString { "${it.aggOperator}${it.name} " }
    }

    companion object {
        val FACTORS_FIELD = XSystemFieldContainer.registerXObjectListField("factors", 451)
    }

}
