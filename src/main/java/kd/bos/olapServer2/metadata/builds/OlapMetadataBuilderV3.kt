/*
 * Reads the V3 index format, whose "cubes" holds full entries. Like V2, it cannot save and is only
 * read so the base class can convert it to V4.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.common.NotSupportedException

class OlapMetadataBuilderV3
@JsonCreator
constructor(@JacksonInject("path") private val path: String)
    : OlapMetadataBuilder(path) {
    @JsonProperty("cubes")
    override val cubes: MutableList<CubeEntry> = ArrayList()

    override fun save() {
        throw NotSupportedException("OlapMetadataBuilderV3 not support save method.")
    }
}
