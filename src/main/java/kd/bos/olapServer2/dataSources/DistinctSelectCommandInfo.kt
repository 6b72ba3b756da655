/*
 * A select command for distinct queries that turns on the inherited excludeNull at construction
 * and adds an optional includeDistinctCount flag.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

open class DistinctSelectCommandInfo @JsonCreator constructor(
        @JsonProperty("dimensions") dimensions: MutableList<String>?,
        @JsonProperty("measures") measures: MutableList<String>?,
        @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?) : SelectCommandInfo(dimensions, measures, filter) {

    @JsonProperty("includeDistinctCount")
    private var _includeDistinctCount: Boolean? = null

    /**
     * Runs for both constructors, including the no-argument one used with empty lists.
     */
    init {
        excludeNull = true
    }

    constructor() : this(mutableListOf<String>(), mutableListOf<String>(), mutableListOf<DimensionFilterItem>())

    @get:JsonIgnore
    @set:JsonIgnore
    var includeDistinctCount: Boolean
        get() = _includeDistinctCount ?: false
        set(value) {
            // False is stored as null, so an absent JSON field and false are the same state, and
            // the getter reads both as false.
            this._includeDistinctCount = if (value) true else null
        }
}
