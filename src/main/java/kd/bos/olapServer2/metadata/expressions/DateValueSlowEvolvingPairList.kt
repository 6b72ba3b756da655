package kd.bos.olapServer2.metadata.expressions

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The JSON form of a changing value: the value used below every limit, plus the limit-and-value
 * pairs.
 */
class DateValueSlowEvolvingPairList @JsonCreator constructor(
    @JsonProperty("initValue") val initValue: Any?,
    @JsonProperty("items") val items: Array<DateValueSlowEvolvingPair>
)
