/*
 * Jackson builds this distinct-select command from the "dimensions", "measures" and "filter"
 * properties and passes them to DistinctSelectCommandInfo. The no-argument constructor starts with
 * three empty lists.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class StandardDistinctSelectCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions")
    dimensions: MutableList<String>?,
    @JsonProperty("measures")
    measures: MutableList<String>? ,
    @JsonProperty("filter")
    filter: MutableList<DimensionFilterItem>?
) : DistinctSelectCommandInfo(dimensions,measures, filter) {
    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())
}
