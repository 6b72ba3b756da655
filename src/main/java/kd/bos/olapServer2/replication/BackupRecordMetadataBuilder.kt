/*
 * Loads and versions the backup.record metadata under a backup directory. readFrom chooses a
 * format from the file's first line. A missing or empty file yields an empty V4 builder. A leading
 * brace means JSON whose type property selects V2, V3 or V4, with V4 used when the property is
 * absent. Anything else is parsed as V1 tab-separated text. Older builders are then upgraded to V4
 * in memory without saving. upgrade copies the records into a new V4 builder on the same path and
 * saves it unless needSave is false.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.InjectableValues

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper

import kotlin.text.Charsets

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type",
    defaultImpl = BackupRecordMetadataBuilderV4::class
)
@JsonSubTypes(
    JsonSubTypes.Type(value = BackupRecordMetadataBuilderV2::class, name = "backupRecord.v2"),
    JsonSubTypes.Type(value = BackupRecordMetadataBuilderV3::class, name = "backupRecord.v3"),
    JsonSubTypes.Type(value = BackupRecordMetadataBuilderV4::class, name = "backupRecord.v4")
)
/**
 * Jackson injects the path from the injectable values set in readFrom, so JSON files need not
 * contain it.
 */
abstract class BackupRecordMetadataBuilder(@JacksonInject(value = "path") private val path: String) {

    abstract val backupRecords: MutableList<BackupRecordV3>

    fun upgrade(needSave: Boolean = true): BackupRecordMetadataBuilderV4 {
        // A V4 builder is returned as it is, but it is still saved when needSave is true.
        val result = if (this is BackupRecordMetadataBuilderV4) {
            this
        } else this.upgradeCore()
        if (needSave)
            result.save()
        return result
    }

    private fun upgradeCore(): BackupRecordMetadataBuilderV4 {
        val builder = BackupRecordMetadataBuilderV4(path)
        for (backRecord in backupRecords) {
            builder.backupRecords.add(backRecord)
        }
        return builder
    }

    abstract fun save(filename: String = "backup.record")

    fun build(): BackupRecordMetadata {
        // Copies the list into a new array, so records added to the builder later do not appear in
        // the result.
        return BackupRecordMetadata(backupRecords.toTypedArray())
    }

    companion object {
        fun readFrom(backupPath: String): BackupRecordMetadataBuilder {
            val filePath = Paths.get(backupPath, "backup.record").toString()
            if (!FileTools.isExist(filePath)) {
                return BackupRecordMetadataBuilderV4(backupPath)
            }
            val stream = Paths.createInputStream(filePath)
            // Only the first line is read to detect the format. The use block closes the stream
            // before the file is opened again for parsing.
            val firstLine = stream.bufferedReader(Charsets.UTF_8).use {
                it.readLine()
            }
            val builder: BackupRecordMetadataBuilder = if (firstLine.isNullOrEmpty()) {
                BackupRecordMetadataBuilderV4(backupPath)
            } else if (firstLine[0] == '{') {
                val inject = InjectableValues.Std().addValue("path", backupPath)
                JsonHelper.mapper.readerFor(BackupRecordMetadataBuilder::class.java).with(inject)
                    .readValue<BackupRecordMetadataBuilder>(fileSafeConstructor(filePath))
            } else {
                BackupRecordMetadataBuilderV1(backupPath).also {
                    it.initBackupRecords()
                }
            }
            val builder3 = when (builder) {
                is BackupRecordMetadataBuilderV1, is BackupRecordMetadataBuilderV2, is BackupRecordMetadataBuilderV3 -> builder.upgrade(
                    false
                )

                is BackupRecordMetadataBuilderV4 -> builder

                else -> throw NotSupportedException("not support builder type ${builder::class.java.simpleName}")
            }
            return builder3
        }
    }

}
