/*
 * Reads backup metadata in the old JSON format and exposes it as BackupRecordV3 records. Jackson
 * fills backRecords with BackupRecordOld entries and injects the directory path instead of reading
 * it from JSON. The first read of backupRecords converts each entry, ending it at its checkpoint
 * when that checkpoint is usable, and caches the list. Saving is refused, so this layout is
 * read-only.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.common.NotSupportedException

/**
 * JSON备份文件的元数据(旧格式), 读取时由旧的数据转为统一类型, 检查点有效时以检查点作为结束位置
 */
class BackupRecordMetadataBuilderV2 @JsonCreator constructor(
    @JacksonInject("path") path: String
) : BackupRecordMetadataBuilder(path) {


    private val path = path

    @JsonProperty("backRecords")
    private val _backupRecords: MutableList<BackupRecordOld> = mutableListOf()

    /**
     * Filled on the first access and returned on every later one, so changes made to the returned
     * list persist between calls.
     */
    private var _cacheRecords: MutableList<BackupRecordV3>? = null


    @get:JsonIgnore
    override val backupRecords: MutableList<BackupRecordV3>
        get() {
            val lastList = _cacheRecords
            if (lastList != null) {
                return lastList
            }
            val newList = _backupRecords.map { toNewRecord(it) }.toMutableList()
            _cacheRecords = newList
            return newList
        }


    private fun toNewRecord(backupRecord: BackupRecord): BackupRecordV3 {
        return when (backupRecord) {
            is BackupRecordV3 -> {
                backupRecord
            }

            is BackupRecordOld -> {
                // Example: start 100, end 500 and checkPoint 300 gives an end of 300, while
                // checkPoint -1 (the default when absent) or 80 keeps the end at 500.
                val real_end =
                    if (backupRecord.checkPoint > 0 && backupRecord.checkPoint > backupRecord.start) backupRecord.checkPoint else backupRecord.end
                BackupRecordV3(backupRecord.name, backupRecord.start, real_end)
            }

            else -> {
                throw NotSupportedException("not support backupRecord type ${backupRecord::class.java.simpleName}")
            }
        }
    }


    override fun save(filename: String) {
        throw NotSupportedException(this::class.java.simpleName + " not support save method.")
    }
}
