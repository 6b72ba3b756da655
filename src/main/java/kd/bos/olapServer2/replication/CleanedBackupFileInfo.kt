package kd.bos.olapServer2.replication

import java.time.Instant

/**
 * 用于清理文件夹中的备份文件信息
 * @param cubeName 立方体名字
 * @param backupTime 备份时间
 * @param isEmpty 对应的备份文件夹是否为空
 */
class CleanedBackupFileInfo(val cubeName: String, val backupTime: Instant, val isEmpty: Boolean){
    /**
     * Prints all three fields so one line identifies a cleanup entry.
     */
    override fun toString(): String {
        return "cubeName: $cubeName, backupTime: $backupTime, isEmpty: $isEmpty"
    }
}
