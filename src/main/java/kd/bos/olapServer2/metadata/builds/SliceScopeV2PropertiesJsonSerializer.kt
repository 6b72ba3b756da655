/*
 * Writes a MembersJsonProxy as JSON. It looks up the proxy's dimension names in the cube and
 * decodes its member bytes with SliceScopeV2Encoding over those dimensions. It then writes one
 * inner array of member names for each decoded entry. The result is an array of arrays, such as
 * [["A","B"],["*"]].
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.SliceScopeV2Encoding

internal class SliceScopeV2PropertiesJsonSerializer(private val cube: Cube) : JsonSerializer<MembersJsonProxy>() {

    override fun serialize(point: MembersJsonProxy, jsonGenerator: JsonGenerator, serializerProvider: SerializerProvider) {
        val dims = point.dimensions.map {
            cube.dimensions[it]
        }.toTypedArray()

        val encoding = SliceScopeV2Encoding<Dimension, Member>(dims)
        val members: Iterator<Array<Member>> = encoding.decode(point.members)
        // The flags from containsSymbol are matched to decoded entries by position, and index
        // moves in step with the iterator.
        val existsSymbols = encoding.containsSymbol(point.members)

        jsonGenerator.writeStartArray()
        var index = 0
        while (members.hasNext()) {
            val points = members.next()
            // an entry that contains the wildcard symbol is written as ["*"]
            if (existsSymbols[index]) {
                // A flagged entry writes a single "*" in place of its members, whatever the
                // decoded members are.
                jsonGenerator.writeArray(arrayOf("*"), 0, 1)
            } else {
                jsonGenerator.writeArray(points.map {
                    it.name
                }.toTypedArray(), 0, points.size)
            }
            index++
        }

        jsonGenerator.writeEndArray()
    }
}
