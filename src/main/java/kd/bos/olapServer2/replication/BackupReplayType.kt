package kd.bos.olapServer2.replication

/**
 * Recovery reports only REPLAY cubes; backup reports NEW and REPLAY.
 */
enum class BackupReplayType {
    // 备份立方体时立方体存在但是在本地第一次执行回放，需要创建立方体
    // 有两种情况：1. 在备份时主机新创建的立方体；2. 在副机从没有立方体文件时修复产生的立方体
    // 对于这种情况直接全量拷贝立方体文件，单个备份文件仅需要回放[lastLSN, curLSN)日志
    NEW,
    // 备份立方体时立方体在主机上不存在，但备机上存在立方体，需要删除
    DELETE,
    // 按照常规流程进行回放，单个备份文件需要回放[lastLSN, curLSN)日志
    // 默认执行Replay
    REPLAY
}
