package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.IMetadataItem

/**
 * One cube of index.json: its id, its name and its properties. Formats written before the
 * properties were kept read as entries without properties.
 */
class CubeEntry
@JsonCreator
constructor(
    @JsonProperty("id") val id: Int,
    @JsonProperty("name") override val name: String,
    @JsonProperty("properties") properties: Map<String, String>? = null
) : IMetadataItem {

    val properties: Map<String, String> = properties ?: emptyMap()

    override fun toString(): String {
        return "$name:$id"
    }
}
