/*
 * Caches the backup-record metadata for one cube backup directory and serves lookups and edits of
 * its partition backup records. Reads go through a lazily reloaded snapshot guarded by the
 * instance lock. Each edit rereads the metadata from disk under that lock, changes the record
 * list, saves it, and then swaps in the rebuilt snapshot. close() only drops the snapshot, so a
 * later read loads it from disk again. Instances come only from create().
 */
package kd.bos.olapServer2.replication

import java.io.Closeable

import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.Res

class CubeBackupWorkspace
private constructor(val cubeBackupPath: String, metadata: PBackupRecordMetadata?) : Closeable {

    // Null means not loaded, which happens only after close(); volatile so a snapshot swapped in
    // by one thread is seen by others.
    @Volatile
    private var _metadata: PBackupRecordMetadata? = metadata

    /// <summary>
    /// 文件版本号
    /// </summary>
    val fileVersion: String = BackupConstant.backupFileHeader_v7

    private val metadata: PBackupRecordMetadata
        get() {
            // Every read takes the lock, so a reload after close() runs once and cannot interleave
            // with an edit replacing the snapshot.
            synchronized(this) {
                var tmpMetaData = this._metadata
                if (tmpMetaData == null) {
                    tmpMetaData = PBackupRecordMetadataBuilder.readFrom(cubeBackupPath).build()
                    _metadata = tmpMetaData
                }
                return tmpMetaData
            }
        }

    /**
     * 根据特定时间获取备份记录（上次备份时间戳相同）
     */
    fun getBackupRecordByDate(date: String): PBackupRecord {
        return tryGetBackupRecordByDate(date) ?: throw Res.getRuntimeException(
                Res.cubeBackupWorkspaceException_1, cubeBackupPath, date)
    }

    /**
     * 根据特定时间获取备份记录（上次备份时间戳相同）
     */
    fun tryGetBackupRecordByDate(date: String): PBackupRecord? {
        val metaData = metadata

        // Exact string match; with duplicate dates only the first in list order is returned, and
        // null if none match.
        return metaData.partitionBackupRecords
                .firstOrNull { it.date.equals(date) }

    }


    /**
     * 获取最新的备份记录；若存在时间更晚的删除目录则返回 null
     */
    val lastBackupRecord: PBackupRecord? get() {
        val metaData = metadata

        // Dates are compared as strings, so "latest" depends on the date format sorting
        // lexicographically.
        val pBackupRecord = metaData.partitionBackupRecords
                .sortedByDescending { it.date }
                .firstOrNull() ?: return null


        // listFiles gives null when the path is not a readable directory; the chain below then
        // returns the newest record.
        val filesBackup = Paths.toFile(cubeBackupPath).listFiles()

        // substring(8) strips the 8-character "Deleted-" prefix, so "Deleted-X" yields "X". With
        // no such entry, maxOfOrNull is null and the newest record is returned.
        val cubeMaxDate = filesBackup
                ?.filter { it.name.startsWith("Deleted-") }
                ?.maxOfOrNull { it.name.substring(8) } ?: return pBackupRecord


        // A newest record dated equal to or before the latest deleted entry yields null.
        return when {
            pBackupRecord.date > cubeMaxDate -> pBackupRecord
            else -> null
        }
    }

    /**
     * 获取所有备份记录
     */
    val allBackupRecord: Array<PBackupRecord> get() {
        val metaData = metadata
        return metaData.partitionBackupRecords
    }

    /**
     * 增加新的记录
     */
    fun addPBackupRecord(record: PBackupRecord) {
        // Rereads from disk instead of editing the cached snapshot, so records written by another
        // instance for the same path are kept. A duplicate date is not rejected.
        synchronized(this) {
            /// get latest from source //保证基本数据的新鲜度
            val orgMetaData = PBackupRecordMetadataBuilder.readFrom(cubeBackupPath)
            orgMetaData.partitionBackupRecords.add(record)
            orgMetaData.save()
            val newMetadata = orgMetaData.build()
            _metadata = newMetadata
        }
    }

    /**
     * 根据特定时间更新备份记录
     */
    fun updateRecordByDate(date: String, record: PBackupRecord) {
        synchronized(this) {
            /// get latest from source
            val orgMetaData = PBackupRecordMetadataBuilder.readFrom(cubeBackupPath)

            // Throws when no record has the date; only the first match is replaced.
            val oldVal = orgMetaData.partitionBackupRecords.withIndex()
                    .firstOrNull { (_, value) -> value.date.equals(date) }
                    ?: throw RuntimeException("$cubeBackupPath not found date : $date ")
            orgMetaData.partitionBackupRecords[oldVal.index] = record
            orgMetaData.save()
            val newMetadata = orgMetaData.build()
            _metadata = newMetadata
        }
    }

    /**
     * 根据时间批量删除备份记录
     */
    fun deleteRecordByDates(dates: Array<String>) {
        synchronized(this) {
            /// get latest from source
            val orgMetaData = PBackupRecordMetadataBuilder.readFrom(cubeBackupPath)

            // Removes every record whose date is in the array; unknown dates are ignored and the
            // file is still saved.
            orgMetaData.partitionBackupRecords
                    .removeAll { dates.contains(it.date) }
            orgMetaData.save()
            val newMetadata = orgMetaData.build()
            _metadata = newMetadata
        }
    }

    override fun close() {
        synchronized(this) {
            _metadata = null
        }
    }

    companion object {
        fun create(cubeBackupPath: String): CubeBackupWorkspace {
            // Loads eagerly so the first lookup needs no disk read.
            val metadata = PBackupRecordMetadataBuilder.readFrom(cubeBackupPath).build()
            return CubeBackupWorkspace(cubeBackupPath, metadata)
        }
    }
}
