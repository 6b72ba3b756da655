/*
 * Reads the oldest index format, where "cubes" is a plain list of names. Each name gets an id from
 * its position, starting at 1. The format can only be read and upgraded, not saved.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonSetter
import kd.bos.olapServer2.common.NotSupportedException

open class OlapMetadataBuilderOld
@JsonCreator
constructor(@JacksonInject("path") private val path: String)
    : OlapMetadataBuilder(path) {
    override val cubes: MutableList<CubeEntry> = ArrayList()

    @JsonSetter("cubes")
    fun setCubesForJson(value: ArrayList<String>) {
        // For ["a", "b"] this gives ids 1 and 2. maxId is not set here, and upgrade derives it
        // from these ids.
        value.forEachIndexed { index, s ->
            cubes.add(CubeEntry(index + 1, s))
        }
    }

    override fun save() {
        throw NotSupportedException("OlapMetadataBuilderOld not support save method.")
    }
}
