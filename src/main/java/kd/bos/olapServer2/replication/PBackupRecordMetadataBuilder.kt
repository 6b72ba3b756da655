/*
 * Loads and saves the JSON list of partition backup records for one backup directory, with the
 * concrete builder chosen by the "type" property and falling back to the V1 form when that
 * property is absent. readFrom reads pBackup.record from the directory and injects the directory
 * as "path", because the JSON does not carry it. A missing or zero-length file gives a new V1
 * builder with no records. Callers add to partitionBackupRecords, then call save to persist the
 * list or build to snapshot it.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.InjectableValues
import java.io.File
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.JsonHelper

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type",
    defaultImpl = PBackupRecordMetadataBuilderV1::class
)
@JsonSubTypes(
    JsonSubTypes.Type(value = PBackupRecordMetadataBuilderV1::class, name = "pBackup.v1")
)
abstract class PBackupRecordMetadataBuilder(
    @param:JacksonInject("path") private val path: String,
    @param:JsonProperty("cubeName") val cubeName: String
) {
    constructor(path: String) : this(path, getCubeNameByPath(path))

    abstract val partitionBackupRecords: MutableList<PBackupRecord>

    abstract fun save(filename: String = "pBackup.record")

    /**
     * toTypedArray copies the list, so records added after build do not show up in the returned
     * metadata.
     */
    fun build() = PBackupRecordMetadata(cubeName, partitionBackupRecords.toTypedArray())

    companion object {
        private fun getCubeNameByPath(path: String) = path.fileSafeConstructor().name

        fun readFrom(backupPath: String): PBackupRecordMetadataBuilder {
            val filePath = Paths.get(backupPath, "pBackup.record").toString()
            val file: File = filePath.fileSafeConstructor()
            return if (file.exists() && file.length() > 0) {
                try {
                    val inject = InjectableValues.Std().addValue("path", backupPath)
                    JsonHelper.mapper
                        .readerFor(PBackupRecordMetadataBuilder::class.java)
                        .with(inject)
                        .readValue<PBackupRecordMetadataBuilder>(file)
                } catch (e: Exception) {
                    // Any read or mapping failure is rethrown as one RuntimeException that carries
                    // the file path and the original message.
                    throw RuntimeException("pBackup.record content is not json format: $filePath , errorMessage: ${e.message}")
                }
            } else {
                PBackupRecordMetadataBuilderV1(backupPath)
            }
        }
    }


}
