package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.OlapDataTypes

/**
 * A selected measure in the head of a query result: its name and the type of its values.
 */
class MeasureItem @JsonCreator constructor(@JsonProperty("name") val name: String,
                                           @JsonProperty("dataType") val dataType: OlapDataTypes)
