/*
 * Converts measure expression editors to and from three forms: the stored XObject, the built
 * ExpressionUnit, and JSON. In each form a type tag chooses the concrete builder. The companion's
 * two select methods translate between an XObject's "type" field and a builder that wraps the same
 * XObject. The from method wraps an already built unit in a new builder. The type strings and the
 * ordering of the type checks must match across select, select and the JSON subtype list. The
 * companion also decides whether an expression builder can follow date scope tree evolution.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder.Companion.supportDateScopeTreeEvolution
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggFunExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggFunSlowEvolvingExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggTagExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggTagSlowEvolvingExpressionUnit
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnitV2
import kd.bos.olapServer2.metadata.expressions.StoredUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

/**
 * 度量所对应的表达式单元编辑器。目前支持编辑：
 * - [聚合表达式单元][AggExpressionUnitBuilder]
 * - [ 分类聚合表达式单元][AggTagExpressionUnitBuilder]
 * - [聚合函数表达式单元][AggFunExpressionUnitBuilder]
 * - [存储表达式单元][StoredUnitBuilder]
 * - [分段表达式单元][PiecewiseExpressionUnitBuilder]
 * - [缓慢变化维表达式单元][AggFunSlowEvolvingExpressionUnitBuilder]
 * - [缓慢变化维分类聚合表达式单元][AggTagSlowEvolvingExpressionUnitBuilder]
 * - [分段表达式单元V2][PiecewiseExpressionUnitBuilderV2]
 * 
 * **改动时请同步修改以下方法：**
 * 
 * - ExpressionUnitBuilder.ExpressionUnitBuilder.Companion.select(XObject)
 * - ExpressionUnitBuilder.ExpressionUnitBuilder.Companion.select(ExpressionUnitBuilder)
 * - ExpressionUnitBuilder.ExpressionUnitBuilder.Companion.from(ExpressionUnit)
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        defaultImpl = AggExpressionUnitBuilder::class)
/**
 * Each name here is the same string that both select methods read and write, so an added builder
 * needs an entry here and in each of the three companion methods.
 */
@JsonSubTypes(value = [
    JsonSubTypes.Type(value = StoredUnitBuilder::class, name = "emptyExpression.v1"),//存储表达式单元
    JsonSubTypes.Type(value = AggExpressionUnitBuilder::class, name = "aggLambda"),//聚合表达式单元
    JsonSubTypes.Type(value = PiecewiseExpressionUnitBuilder::class, name = "piecewiseExpression.v1"),//分段表达式单元
    JsonSubTypes.Type(value = AggTagExpressionUnitBuilder::class, name = "aggTagExpression.v1"),//分类聚合表达式单元
    JsonSubTypes.Type(value = AggFunExpressionUnitBuilder::class, name = "aggFunExpression.v1"),//聚合函数表达式单元
    JsonSubTypes.Type(value = AggFunSlowEvolvingExpressionUnitBuilder::class, name = "aggFunSlowEvolvingExpression.v1"),//分缓慢变化的聚合函数表达式单元
    JsonSubTypes.Type(value = AggTagSlowEvolvingExpressionUnitBuilder::class, name = "aggTagSlowEvolvingExpression.v1"),//分类缓慢变化的聚合表达式单元
    JsonSubTypes.Type(value = PiecewiseExpressionUnitBuilderV2::class, name = "piecewiseExpression.v2"),//分段表达式单元V2

    JsonSubTypes.Type(value = PiecewiseExpressionUnitBuilder::class, name = "piecewiseExpression.v1")])
/**
 * The wrapped XObject is excluded from JSON and is the object that both select methods read and
 * tag. Subclasses are built either from an XObject or from an ExpressionUnit.
 */
abstract class ExpressionUnitBuilder(@field:JsonIgnore val x: XObject) {

    /**
     * Lets a walker inspect this builder; the walker offers hooks for an expression with its
     * factor collection and for single factors.
     */
    abstract fun visit(walker: ExpressionUnitBuilderWalker)

    /**
     * 根据目标度量、维度集合与数据范围集合构建表达式单元
     */
    abstract fun build(target: Member,
                       dimensions: DimensionCollection,
                       cubeDataScopes: CubeDataScopeCollection): ExpressionUnit

    companion object {
        /**
         * Not-null string system field that holds the builder's type tag; the id passed here is
         * the field's registration id.
         */
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 201)

        /**
         * Reads and writes the tag through TYPE_FIELD. The getter casts to String, so a stored
         * value that is not a String fails with a cast exception.
         */
        internal var XObject.type: String
            get() = getValue(TYPE_FIELD) as String
            set(value) = setValue(TYPE_FIELD, value)

        /**
         * Wraps the given XObject in the builder named by its type tag. A null input gives null,
         * and an unknown tag throws a not-supported exception built from a resource message and
         * the current version text.
         */
        fun select(xObj: XObject?): ExpressionUnitBuilder? {
            if (xObj == null)
                return null

            return when (xObj.type) {
                "emptyExpression.v1" -> StoredUnitBuilder(xObj)
                "aggFunExpression.v1" -> AggFunExpressionUnitBuilder(xObj)
                "aggLambda" -> AggExpressionUnitBuilder(xObj)
                "aggTagExpression.v1" -> AggTagExpressionUnitBuilder(xObj)
                "aggTagSlowEvolvingExpression.v1"->AggTagSlowEvolvingExpressionUnitBuilder(xObj)
                "aggFunSlowEvolvingExpression.v1"->AggFunSlowEvolvingExpressionUnitBuilder(xObj)
                "piecewiseExpression.v1" -> PiecewiseExpressionUnitBuilder(xObj)
                "piecewiseExpression.v2" -> PiecewiseExpressionUnitBuilderV2(xObj)
                else -> throw Res.getNotSupportedException(Res.commonException_10, Version.currentVersion.toString())
            }
        }

        /**
         * Inverse of select(XObject): it writes the tag for the builder's class into the builder's
         * own XObject. A null builder gives null, and any unlisted builder class throws
         * NotSupportedException.
         */
        fun select(builder: ExpressionUnitBuilder?): XObject? {
            if (builder == null) {
                return null
            }
            // A when block takes the first matching branch, so the V2 check stays above V1. If V2
            // extends V1, moving it below would tag a V2 builder as v1.
            when (builder) {
                is AggExpressionUnitBuilder -> builder.x.type = "aggLambda"
                is PiecewiseExpressionUnitBuilderV2 -> builder.x.type = "piecewiseExpression.v2"
                is PiecewiseExpressionUnitBuilder -> builder.x.type = "piecewiseExpression.v1"
                is StoredUnitBuilder -> builder.x.type = "emptyExpression.v1"
                is AggTagExpressionUnitBuilder -> builder.x.type = "aggTagExpression.v1"
                is AggFunExpressionUnitBuilder -> builder.x.type = "aggFunExpression.v1"
                is AggFunSlowEvolvingExpressionUnitBuilder->builder.x.type = "aggFunSlowEvolvingExpression.v1"
                is AggTagSlowEvolvingExpressionUnitBuilder->builder.x.type = "aggTagSlowEvolvingExpression.v1"
                else -> throw NotSupportedException()
            }
            // Returns the same XObject that the builder wraps, now carrying the tag, not a copy.
            return builder.x
        }


        /**
         * Creates a new builder from an already built unit. V2 is tested before V1 for the same
         * reason as in select. Unlisted unit types throw NotSupportedException.
         */
        fun from(source: ExpressionUnit?): ExpressionUnitBuilder? {
            return when (source) {
                null -> null
                is AggExpressionUnit -> AggExpressionUnitBuilder(source)
                is PiecewiseExpressionUnitV2 -> PiecewiseExpressionUnitBuilderV2(source)
                is PiecewiseExpressionUnit -> PiecewiseExpressionUnitBuilder(source)
                is StoredUnit -> StoredUnitBuilder(source)
                is AggTagExpressionUnit -> AggTagExpressionUnitBuilder(source)
                is AggFunExpressionUnit -> AggFunExpressionUnitBuilder(source)
                is AggFunSlowEvolvingExpressionUnit->AggFunSlowEvolvingExpressionUnitBuilder(source)
                is AggTagSlowEvolvingExpressionUnit->AggTagSlowEvolvingExpressionUnitBuilder(source)
                else -> throw NotSupportedException()
            }
        }

        /**
         * Decides whether this builder allows date scope tree evolution. Each factor and each
         * piece must resolve to members or scopes that permit it.
         */
        fun ExpressionUnitBuilder?.supportDateScopeTreeEvolution(cubeBuilder: CubeBuilder, members: MemberCollection): Boolean {
            // A missing expression puts no restriction in place.
            if (this == null) return true
            // Each factor name is looked up in members, and none may be a simple member. An empty
            // factor list passes. For example, factors A (not simple) and B (simple) fail here and
            // end up returning false.
            if (this is AggExpressionUnitBuilder && this.factors.all { !members[it.name].isSimpleMember }) {
                return true
            }
            if (this is PiecewiseExpressionUnitBuilder) {
                // Every piece must pass. An empty piece list gives true. all() stops at the first
                // failing piece, so later pieces skip the range check below.
                return expressions.all {
                    val globalRange = it.globalRange
                    val privateRange = it.privateRange
                    // 全局范围与私有范围不能同时指定
                    require(globalRange == null || privateRange == null)
                    // A global range is looked up by name in the cube's data scopes; otherwise the
                    // private range is used, which may itself be null.
                    val scope = if (globalRange != null) cubeBuilder.cubeDataScopes[globalRange] else privateRange
                    // A stored piece always fits. An aggregation piece uses the same
                    // non-simple-member rule as above. Any other kind of piece, including a nested
                    // piecewise one, does not fit.
                    val expressionSuit = when (val exp = it.calcExpression) {
                        is StoredUnitBuilder -> true
                        is AggExpressionUnitBuilder -> exp.factors.all { !members[it.name].isSimpleMember }
                        else -> false
                    }
                    // The scope's own answer comes from the CubeDataScopeBuilder extension.
                    expressionSuit && scope.supportDateScopeTreeEvolution()
                }
            }
            // Any other builder, including an aggregation builder that has a simple-member factor,
            // does not support evolution.
            return false
        }
    }



}
