/*
 * JSON form of a fixed measure: a name plus a value, with the value read through
 * FixedMeasureItemDeserializer rather than Jackson's default mapping.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

public class FixedMeasureItem
    @JsonCreator
    constructor(@JsonProperty("name") public val name:String,
                @JsonDeserialize(using= FixedMeasureItemDeserializer::class)
                @JsonProperty("value") public val value:Any?){
}
