package kd.bos.olapServer2.replication

/**
 * 表示olap server的角色，
 * 1.master：主节点
 * 2.slave：从节点
 * 3.None：未定义
 */
enum class ReplicationStatus {
    /**
     * Constant names go into replication error log tags, so renaming one changes logged text.
     */
    None,

    /**
     * master正常工作时的标记
     */
    Master,

    /**
     * slave正常工作时的标记
     */
    Slave,

    Transfering,

    /**
     * 备份数据库时置位
     */
    Backup,

    /**
     * 恢复数据库时置位
     */
    Recover,
    Unavailable,
    ReplayError
}
