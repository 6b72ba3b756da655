package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One term of an AggExpression: a member name with its operator ("+", "-", "*" or "/").
 */
class AggPair @JsonCreator constructor(
    @JsonProperty("name") var name: String,
    @JsonProperty("aggOprt") var aggOprt: String
) {
    override fun toString(): String {
        return "$aggOprt$name"
    }
}
