/*
 * A Jackson serializer that writes a dimension filter as a JSON array of member names. It turns
 * each stored UUID string into the matching member's name in the filter's dimension.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import java.util.UUID

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MemberCollection

class DimensionFilterPropertiesJsonSerializer(private val cube: Cube) : JsonSerializer<XDimensionFilterJsonProxy>() {
    override fun serialize(proxy: XDimensionFilterJsonProxy, jsonGenerator: JsonGenerator, serializerProvider: SerializerProvider) {
        val array = getMemberArray(cube, proxy)
        jsonGenerator.writeArray(array, 0, array.size);
    }

    private fun getMemberArray(cube: Cube, x: XDimensionFilterJsonProxy): Array<String> {
        // An empty filter writes [] without building the UUID map.
        return if (x.members.isEmpty()) {
            emptyArray()
        } else {
            val memberCollections = MemberCollection.buildUuidMap(cube.dimensions[x.dimension].members)

            // UUID.fromString throws IllegalArgumentException when a stored string is not a UUID.
            x.members.map { MemberCollection.getByUUID(memberCollections, UUID.fromString(it)).name }.toTypedArray()
        }
    }
}
