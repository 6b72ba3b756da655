package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One expression of a computing command. The "type" property picks the subclass on read.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = AggExpression::class, name = "aggExpression.v1"),
    JsonSubTypes.Type(value = MultiDimensionAggExpression::class, name = "multiDimensionAggExpression.v1"),
    JsonSubTypes.Type(value = DragonLambdaExpression::class, name = "dragonLambdaExpression.v1"),
    JsonSubTypes.Type(value = JsLambdaExpression::class, name = "jsLambdaExpression.v1")
)
interface IExpressionItem
