/*
 * Abstract base for expression metadata items. Jackson reads the "type" property to choose one of
 * the listed concrete classes. Each subclass then turns itself into an ExpressionUnitBuilder for a
 * given CubeBuilder.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder

/**
 * Type names carry a version suffix, so "piecewiseExpression.v1" and "piecewiseExpression.v2" bind
 * to two different classes, and old and new JSON can be read side by side.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(
        value = AggExpressionMetadataItem::class, name = "aggExpression.v1"
    ),
    JsonSubTypes.Type(
        value = PiecewiseExpressionMetadataItemV2::class, name = "piecewiseExpression.v2"
    ),
    JsonSubTypes.Type(
        value = PiecewiseExpressionMetadataItem::class, name = "piecewiseExpression.v1"
    ),
    JsonSubTypes.Type(
        value = StoredExpressionMetadataItem::class, name = "storedExpression.v1"
    ),
    JsonSubTypes.Type(
        value = AggFunExpressionMetadataItem::class, name = "aggFunExpression.v1"
    ),
    JsonSubTypes.Type(
        value = AggTagExpressionMetadataItem::class, name = "aggTagExpression.v1"
    ),
    JsonSubTypes.Type(
       value = AggFunSlowEvolvingExpressionMetadataItem::class, name = "aggFunSlowEvolvingExpression.v1"
    ),
    JsonSubTypes.Type(
        value = AggTagSlowEvolvingExpressionMetadataItem::class, name = "aggTagSlowEvolvingExpression.v1"
    )
)
public abstract class ExpressionMetadataItem(name:String) : MetadataItem(name) {

    /**
     * Each concrete item decides which ExpressionUnitBuilder it produces from the given
     * CubeBuilder.
     */
    public abstract fun createBuilder(cubeBuilder: CubeBuilder): ExpressionUnitBuilder
}
