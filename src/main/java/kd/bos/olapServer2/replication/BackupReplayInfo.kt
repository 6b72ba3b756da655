package kd.bos.olapServer2.replication

/**
 * cube回放信息
 */
class BackupReplayInfo(
        val cubeName: String,
        /**
         * 此cube在备份恢复元数据最后一次修改版本
         */
        var lastMetadataTid: Long,
        /**
         * 此cube在目前回放数据的版本
         */
        var curTid: Long,
        val type: BackupReplayType
)
