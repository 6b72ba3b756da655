/*
 * Holds an ordered, mutable list of AggAxis for an aggregation expression, read from and written
 * to JSON under "axes".
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

public open class MultiDimensionAggExpression : IExpressionItem {
    @field:JsonProperty("axes")
    private var  _axes : MutableList<AggAxis> = mutableListOf()

    @get:JsonIgnore
    public val axes : MutableList<AggAxis> get()= _axes

    /**
     * Appends to the same list that axes exposes and returns this for chaining.
     */
    public fun addAxis(  axis: AggAxis): MultiDimensionAggExpression {
        axes.add(axis)
        return this
    }
}
