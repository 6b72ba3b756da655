/*
 * Holds one piece of a piecewise expression: a name, a priority, a calc expression and an optional
 * data scope, all kept as fields of an XObject. It is created empty for Jackson or copied from a
 * runtime PiecewisePair, and build turns it back into a PiecewisePair. The scope is stored in one
 * of two forms. One is the name of a global scope, looked up in the CubeDataScopeCollection at
 * build time. The other is a private scope builder kept inline. build reports which form it used
 * as the scope type.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.PiecewisePair
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

/**
 * x is hidden from JSON, and every property below reads and writes through it.
 */
class PiecewisePairBuilder internal constructor(@field:JsonIgnore override val x: XObject)
    : IXObjectView, INamedBuilder {

    @JsonCreator
    constructor() : this(XObject())

    constructor(source: PiecewisePair) : this() {
        XObject.loading(x, source.xId) {
            name = source.name
            val expressionBuilder = ExpressionUnitBuilder.from(source.calcExpression)
            // require throws IllegalArgumentException when the source's calc expression cannot be
            // converted, so the not-null calcExpression field is never set from a null.
            require(expressionBuilder != null)
            calcExpression = expressionBuilder
            val itemRange = source.scope
            // Only the range that matches the scope type is stored, and any other type leaves both
            // null. A private type with a null scope stores a null privateRange; a global type
            // keeps just the scope's name.
            when (source.scopeType) {
                CubeDataScopeType.PRIVATE_SCOPE -> {
                    privateRange = if (itemRange != null) CubeDataScopeBuilder.from(itemRange) else null
                }
                CubeDataScopeType.GLOBAL_SCOPE -> {
                    globalRange = itemRange?.name
                }
                else -> {}
            }
            priority = source.priority
        }
    }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    /**
     * Copied unchanged into the built PiecewisePair.
     */
    var priority: Int
        get() = x.getValue(PRIORITY_FIELD) as Int
        set(value) {
            x.setValue(PRIORITY_FIELD, value)
        }

    /**
     * Stored as the XObject that select gives for the builder; the getter maps it back through
     * select and casts, so the stored object must resolve to a builder.
     */
    var calcExpression: ExpressionUnitBuilder
        get() = ExpressionUnitBuilder.select(x.getValue(EXPRESSIONS_FIELD) as XObject) as ExpressionUnitBuilder
        set(value) {
            x.setValue(EXPRESSIONS_FIELD, ExpressionUnitBuilder.select(value))
        }

    /**
     * Holds only a scope name; build resolves it through cubeDataScopes.get.
     */
    var globalRange: String?
        get() = x.getValueWithNull(PUBLIC_CUBE_DATA_SCOPE_FIELD) as String?
        set(value) {
            x.setValue(PUBLIC_CUBE_DATA_SCOPE_FIELD, value)
        }


    /**
     * null clears the field in both directions; any other value goes through
     * CubeDataScopeBuilder.select.
     */
    var privateRange: CubeDataScopeBuilder?
        get() {
            return (x.getValueWithNull(PRIVATE_CUBE_DATA_SCOPE_FIELD) as XObject?)?.let { CubeDataScopeBuilder.select(it) }
        }
        set(value) {
            val data = if (value != null) CubeDataScopeBuilder.select(value) else null
            x.setValue(PRIVATE_CUBE_DATA_SCOPE_FIELD, data)
        }


    fun build(
        target: Member,
        dimensions: DimensionCollection,
        cubeDataScopes: CubeDataScopeCollection
    ): PiecewisePair {
        // The scope is resolved before the calc expression is built.
        val (scopeType, cubeDataScope) = getCubeDataScopeBuilder(cubeDataScopes, dimensions)
        return PiecewisePair(
            x.id,
            name,
            priority,
            cubeDataScope,
            scopeType,
            calcExpression.build(target, dimensions, cubeDataScopes)
        )
    }

    // A global range takes precedence over a private range.
    private fun getCubeDataScopeBuilder(
        cubeDataScopes: CubeDataScopeCollection,
        dimensions: DimensionCollection
    ):
            Pair<CubeDataScopeType, CubeDataScope?> {
        // Copying into locals lets the when branches smart-cast, which the var properties would
        // not allow.
        val publicRange = globalRange
        val privateRange = privateRange
        return when {
            // Example: with globalRange "g" and a privateRange both set, the result is
            // GLOBAL_SCOPE paired with cubeDataScopes.get("g"), and the private range is never
            // built.
            publicRange != null -> CubeDataScopeType.GLOBAL_SCOPE to cubeDataScopes.get(publicRange)
            // A private scope is built fresh from dimensions on each call to build.
            privateRange != null -> CubeDataScopeType.PRIVATE_SCOPE to privateRange.build(dimensions)
            else -> CubeDataScopeType.NONE to null
        }
    }


    companion object {
        /**
         * Name and calcExpression are registered as not-null; the two range fields and priority
         * use the plain registrations.
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 1501)

        val EXPRESSIONS_FIELD =
            XSystemFieldContainer.registerNotNullXObjectField("calcExpression", 1502)


        /**
         * Nothing here stops both range fields from being set, because build settles that case by
         * checking the global range first.
         */
        val PRIVATE_CUBE_DATA_SCOPE_FIELD = XSystemFieldContainer.registerXObjectField(
            "privateRange",
            1503
        )

        val PUBLIC_CUBE_DATA_SCOPE_FIELD = XSystemFieldContainer.registerStringField(
            "globalRange",
            1504
        )


        val PRIORITY_FIELD = XSystemFieldContainer.registerIntField("priority", 1505)
    }

}
