/*
 * Writes itself as JSON to the given file through the shared mapper. Its only property is
 * metadataVersion, the string form of Cube.metadataRequireServerMinVersion.
 */
package kd.bos.olapServer2.metadata

import java.io.File

import kd.bos.olapServer2.tools.JsonHelper

class MetadataVersionBuilder {

    fun save(file: File) {
        JsonHelper.mapper.writeValue(file, this)
    }

    val metadataVersion = Cube.metadataRequireServerMinVersion.toString()
}
