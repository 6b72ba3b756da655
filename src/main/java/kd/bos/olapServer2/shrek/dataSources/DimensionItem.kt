package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.OlapDataTypes

/**
 * A selected dimension in the head of a query result: its name and the type of its values.
 */
class DimensionItem @JsonCreator constructor(@JsonProperty("name") val name: String,
                                             @JsonProperty("dataType") val dataType: OlapDataTypes)
