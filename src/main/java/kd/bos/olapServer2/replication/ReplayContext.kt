package kd.bos.olapServer2.replication

/**
 * 加载备份文件过程中的上下文信息
 */
class ReplayContext (
        val delayTimeStat: TimeStatQueue? = null,
        val isIncrement: Boolean = false,
        val isSlaveRedoReplay: Boolean = false,
        val isAddOrUpdate: Boolean = false,
        val replayItems: BackupReplayItems? = null)
