package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A dimension that every saved row shares: the dimension name with the name of its member.
 */
class FixedDimension @JsonCreator constructor(
    @JsonProperty("name") var name: String,
    @JsonProperty("value") var value: String
)
