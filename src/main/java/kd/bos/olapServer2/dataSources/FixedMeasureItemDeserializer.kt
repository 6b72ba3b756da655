/*
 * Jackson deserializer that hands the current JSON value to ArrayJsonReader's object converter and
 * returns whatever it produces, possibly null.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

internal class FixedMeasureItemDeserializer : JsonDeserializer<Any>() {
    override fun deserialize(jsonParser: JsonParser, context: DeserializationContext): Any? {
        return ArrayJsonReader.getObjectConverter().invoke(jsonParser);
    }
}
