/*
 * Chooses between a full backup while serving and one that stops service.
 */
package kd.bos.olapServer2.replication

enum class BackupType {
    // 对服务器进行主动的全量备份，不会停服，备份线程比恢复线程低一个优先级
    Total,
    // 因为日志发送失败进行的被动备份，会停服，备份线程比恢复线程高一个优先级
    LockTotal
}
