/*
 * Holds one partition backup as a JSON-serializable record: metadata and optional extra-metadata
 * file names, transaction id, type, and a map from partition name to backup data file. Jackson
 * builds it through the annotated constructor and fills the private partitions field by its JSON
 * name, while the public computed getters are ignored. toString emits pretty-printed JSON through
 * the shared mapper. The companion resolves a record's file names under a backup directory into
 * ReferencePBackup entries, but only for files that exist.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.backup.PBackupManager
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.JsonHelper

/**
 * 一次PBackup备份产生的信息
 */
class PBackupRecord @JsonCreator constructor(
        /**
         * 备份日期
         */
        @JsonProperty("date") val date: String,
        /**
         * 备份版本号
         */
        @JsonProperty("backupVersion") val backupVersion: String,
        /**
         * 备份元数据文件名
         */
        @JsonProperty("metadata") val metadata: String,
        /**
         * 备份额外元数据文件名
         */
        @JsonProperty("extMetadata") val extMetadata: String?,
        /**
         * 事务ID
         */
        @JsonProperty("transactionId") val transactionId: Long,
        /**
         * 备份类型
         */
        @JsonProperty("backupType") val backupType: String
) {

    /**
     * Stays null when JSON has no partitions property or the record is built in code; the getter
     * below then creates an insertion-ordered map on first access.
     */
    @JsonProperty("partitions")
    private var _partitions: MutableMap<String, String>? = null

    /**
     * 分区名称和备份数据文件名
     */
    @get:JsonIgnore
    val partitions: MutableMap<String, String>
        get() {
            if (_partitions == null) {
                _partitions = LinkedHashMap()
            }
            return _partitions!!
        }

    /**
     * 备份元数据名, 额外元数据名, 所有参与备份的分区的机器分区的备份数据名
     * @return List
     */
    @get:JsonIgnore
    val allPBackupName: List<String>
        get() {
            // Order is metadata, then extra metadata if present, then partition files in map
            // order; an empty metadata name, as in an empty record, is still added.
            val pBackupFileNames: MutableList<String> = ArrayList()
            pBackupFileNames.add(metadata)
            if (extMetadata != null) {
                pBackupFileNames.add(extMetadata)
            }
            pBackupFileNames.addAll(partitions.values)
            return pBackupFileNames
        }

    override fun toString(): String {
        return JsonHelper.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this)
    }

    companion object {
        const val META_FILE = "metaData" //备份元数据
        const val EXT_META_FILE = "extMetadata" //备份额外元数据
        const val NOT_PARTITION = "notPartition" //非分区cube分区数据键值
        const val PARTITION_BACKUP = "pBackup"
        /**
         * An empty record has a blank metadata name, no extra metadata, transaction id 0 and no
         * partitions.
         */
        fun createEmptyPBackupRecord(date: String, backupVersion: String, type: String): PBackupRecord {
            return PBackupRecord(date, backupVersion, "", null, 0, type)
        }

        /**
         * Keys are META_FILE, EXT_META_FILE or the partition name, inserted in that order, and
         * each value carries the version parsed from the file name; a file missing from the backup
         * directory is skipped rather than reported.
         */
        fun toVersionAndPathMap(record: PBackupRecord, cubeBackup: String): Map<String, ReferencePBackup> {
            val map = LinkedHashMap<String, ReferencePBackup>()
            //原数据
            Paths.get(cubeBackup, record.metadata).apply {
                if (toFile().exists()) {
                    map[META_FILE] = ReferencePBackup(getVersion(record.metadata), META_FILE, this, record.metadata)
                }
            }
            //额外原数据
            record.extMetadata?.also { meta ->
                Paths.get(cubeBackup, meta).apply {
                    if (toFile().exists()) {
                        map[EXT_META_FILE] = ReferencePBackup(getVersion(meta), EXT_META_FILE, this, meta)
                    }
                }
            }
            //分区数据
            if (record.partitions.isNotEmpty()) {
                for (partitionAndPath in record.partitions) {
                    val partition = partitionAndPath.key
                    val partitionPath = partitionAndPath.value
                    Paths.get(cubeBackup, partitionPath).apply {
                        if (toFile().exists()) {
                            map[partition] = ReferencePBackup(
                                getVersion(partitionPath),
                                partition,
                                this,
                                partitionPath
                            )
                        }
                    }
                }
            }

            return map
        }

        /**
         * Takes the second element of the name/version pair that PBackupManager parses from the
         * file name.
         */
        private fun getVersion(path: String): Long {
            return PBackupManager.getNameAndVersion(path).second
        }
    }
}
