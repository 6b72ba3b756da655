/*
 * Describes one aggregation factor by optional id, name and operator, and converts to and from
 * AggFactorBuilder. Calling createBuilder and then from yields an item with the same id, name and
 * operator.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.builds.AggFactorBuilder

class AggFactorMetadataItem
@JsonCreator
constructor(
    @JsonProperty("id") var id: String?,
    @JsonProperty("name") name: String
) : MetadataItem(name) {

    // Setting the operator after the primary constructor applies the same PLUS-to-null rule as any
    // later assignment.
    constructor(id: String?, name: String, aggOperator: AggOperators) : this(id, name) {
        this.aggOperator = aggOperator
    }

    constructor(name: String, aggOperator: AggOperators) : this(null, name) {
        this.aggOperator = aggOperator
    }

    // A null stored operator means PLUS, so JSON without "aggOperator" reads as PLUS.
    // PLUS is the default and is not stored
    @get:JsonIgnore
    @set:JsonIgnore
    var aggOperator: AggOperators
        get() = _aggOperator ?: AggOperators.PLUS
        set(value) {
            _aggOperator = if (value === AggOperators.PLUS) null else value
        }

    @JsonProperty("aggOperator")
    private var _aggOperator: AggOperators? = null

    // A null id prints as "null": name Sales with no id gives "[Sales:null]" followed by the
    // operator.
    override fun toString(): String {
        return "[$name:$id]${aggOperator}"
    }

    fun createBuilder(): AggFactorBuilder {
        val builder = AggFactorBuilder()
        builder.id = id
        builder.name = name
        builder.aggOperator = aggOperator
        return builder
    }

    companion object {
        /**
         * Goes through the three-argument constructor, so a PLUS operator from the builder is
         * again stored as null.
         */
        fun from(builder: AggFactorBuilder): AggFactorMetadataItem {
            return AggFactorMetadataItem(
                builder.id,
                builder.name,
                builder.aggOperator
            )
        }
    }
}
