/*
 * Version-one builder that Jackson creates from the injected backup directory alone. It keeps its
 * records in a mutable list and saves itself as pretty-printed JSON into that directory, creating
 * the directory first.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper

class PBackupRecordMetadataBuilderV1 @JsonCreator constructor(
    @param:JacksonInject("path") private val path: String,
) : PBackupRecordMetadataBuilder(path) {
    /**
     * An empty list is left out of the written JSON.
     */
    @JsonProperty("partitionBackupRecords")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    override val partitionBackupRecords = mutableListOf<PBackupRecord>()

    override fun save(filename: String) {
        val saveFile = Paths.toFile(path, filename).also {
            FileTools.autoMakeDir(path)
        }
        JsonHelper.mapper
            .writerWithDefaultPrettyPrinter()
            .writeValue(saveFile, this)

    }
}
