package kd.bos.olapServer2.metadata.expressions

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Pairs a date-integer lower limit with the value that holds from that limit upward, as read by
 * Jackson.
 */
class DateValueSlowEvolvingPair @JsonCreator constructor(
    @JsonProperty("lowerLimit") val lowerLimit: Int,
    @JsonProperty("value") val value: Any?
)
