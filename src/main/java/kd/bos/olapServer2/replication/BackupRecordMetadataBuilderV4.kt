/*
 * Holds backup metadata whose backRecords Jackson binds directly into BackupRecordV3 entries, with
 * the directory path injected rather than read from JSON. save makes sure that directory exists
 * and writes this object there as pretty-printed JSON under the given filename.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper

/**
 * JSON备份文件的元数据
 */

class BackupRecordMetadataBuilderV4 @JsonCreator constructor(
    @JacksonInject("path") path: String
) : BackupRecordMetadataBuilder(path) {

    private val path = path

    @JsonProperty("backRecords")
    override val backupRecords: MutableList<BackupRecordV3> = mutableListOf()

    override fun save(filename: String) {
        val saveFile = Paths.toFile(path, filename)
        FileTools.autoMakeDir(path)
        JsonHelper.mapper.writerWithDefaultPrettyPrinter().writeValue(saveFile, this)
    }
}
