/*
 * A select command whose excludeDynamicCalcResult always reads true and throws
 * NotSupportedException when set. Jackson ignores top, excludeDynamicCalcResult, measureFilter and
 * orderBy for this type, so those fields are neither read from nor written to its JSON.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.common.NotSupportedException

@JsonIgnoreProperties("top", "excludeDynamicCalcResult", "measureFilter", "orderBy")
class SelectCommandInfoV1 : SelectCommandInfo {

    /**
     * Overriding the property stops writes to the base backing field through it.
     */
    override var excludeDynamicCalcResult: Boolean
        get() = true
        set(_) {
            throw NotSupportedException()
        }

    @JsonCreator
    constructor(
        @JsonProperty("dimensions") dimensions: MutableList<String>?,
        @JsonProperty("measures") measures: MutableList<String>?,
        @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
    ) : super(dimensions, measures, filter)

    constructor() : this(ArrayList(), ArrayList(), ArrayList())
}
