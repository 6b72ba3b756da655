/*
 * Holds the current index format and is the only builder here that saves. It writes itself as JSON
 * to index.json under its path after checking maxId against the cube count. upgrade returns the
 * same instance, so readFrom passes it through unchanged.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper

class OlapMetadataBuilderV4
@JsonCreator
constructor(@JacksonInject("path") private val path: String)
    : OlapMetadataBuilder(path) {
    @JsonProperty("cubes")
    override val cubes: MutableList<CubeEntry> = ArrayList()

    override fun upgrade(): OlapMetadataBuilder {
        return this
    }

    override fun save() {
        // With three cubes and maxId 2 this throws before anything is written. maxId 3 or more
        // passes.
        if (maxId < cubes.size) {
            throw IllegalArgumentException("save error,maxId[${maxId}] must equal or more than cubeSize[${cubes.size}].")
        }
        val saveFile = Paths.get(path, "index.json").toString().fileSafeConstructor()
        // Creating the directory before the mapper writes lets a new root path be saved.
        FileTools.autoMakeDir(this.path)
        JsonHelper.mapper.writeValue(saveFile, this)
    }
}
