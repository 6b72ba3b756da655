package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A selected dimension in the head of a V1 query result: its name and its output member names,
 * in output order.
 */
class DimensionItemV1 @JsonCreator constructor(@JsonProperty("name") val name: String,
                                               @JsonProperty("members") val members: ArrayList<String>)
