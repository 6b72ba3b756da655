/*
 * Reads the legacy tab-separated backup.record file, turning each row into a BackupRecordV3. This
 * builder cannot be saved, because save always throws, so it must be upgraded before it is
 * written.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileInputStreamSafeConstructor

import org.apache.commons.csv.CSVFormat
import org.apache.commons.io.input.BOMInputStream

class BackupRecordMetadataBuilderV1(private val path: String) : BackupRecordMetadataBuilder(path) {
    override fun save(filename: String) {
        throw NotSupportedException("${this::class.java.simpleName} not support save method.")
    }

    @JsonProperty(value = "backRecords")
    override val backupRecords: MutableList<BackupRecordV3> = mutableListOf()

    fun initBackupRecords() {
        val backupRecordPath = Paths.get(path, "backup.record").toString()
        // BOMInputStream skips a byte order mark at the start of the file before parsing. Rows are
        // appended in file order, and the use block closes the parser.
        CSVFormat.DEFAULT.withDelimiter('\t').parse(
            BOMInputStream(
                fileInputStreamSafeConstructor(
                    backupRecordPath
                )
            ).bufferedReader()
        ).use {
            for (record in it) {
                backupRecords.add(BackupRecordV3(record))
            }
        }
    }
}
