package kd.bos.olapServer2.replication

/**
 * Backup kinds: full, hot full, and incremental.
 */
enum class BackupRecordType {

    Total, // 全量

    HotTotal, // 热备

    Increment, // 增量
}
