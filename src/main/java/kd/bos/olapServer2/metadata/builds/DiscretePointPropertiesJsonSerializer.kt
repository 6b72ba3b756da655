/*
 * Turns a PointsJsonProxy into a JSON array of string arrays, one inner array of member names per
 * point. getPointArray looks up the proxy's dimension names in the cube and decodes the packed
 * point bytes through a MutableDiscretePointScope. It then maps each point's members to their
 * names, and serialize writes each result as its own inner array.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MutableDiscretePointScope

class DiscretePointPropertiesJsonSerializer(private val cube: Cube) : JsonSerializer<PointsJsonProxy>() {
    public override fun serialize(point: PointsJsonProxy, jsonGenerator: JsonGenerator, serializerProvider: SerializerProvider) {
        val points = getPointArray(cube, point)
        jsonGenerator.writeStartArray()

        for (point1 in points) {
            jsonGenerator.writeArray(point1, 0, point1.size)
        }

        jsonGenerator.writeEndArray()
    }

    private fun getPointArray(cube: Cube, proxy: PointsJsonProxy): Array<Array<String>> {
        val dimensionCollection = cube.dimensions
        val os = proxy.dimensions.map { dimensionCollection[it] }.toTypedArray()
        val count = dimensionCollection.count
        val name = proxy.name
        // The scope gets the looked-up dimensions in the proxy's order, the cube's total dimension
        // count and the scope name, and read then fills it from the raw bytes.
        val pointScope = MutableDiscretePointScope<Dimension, Member>(os, count, name)
        pointScope.read(proxy.points)
        return pointScope.map { members -> members.map { it.name }.toTypedArray() }.toTypedArray()
    }
}
