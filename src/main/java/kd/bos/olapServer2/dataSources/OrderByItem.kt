package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Orders a query's rows by the select field name, in direction type.
 */
class OrderByItem @JsonCreator constructor(
    @JsonProperty("name") var name: String,
    @JsonProperty("type") var type: OrderBy
)
