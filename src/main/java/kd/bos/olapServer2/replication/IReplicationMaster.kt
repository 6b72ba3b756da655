/*
 * Master-side replication contract adding forced merges, slave sync and full backup.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

interface IReplicationMaster : IReplicationNode {
    fun forceMerge(buffer: ByteBuffer): Long
    fun syncSlaves(syncPoint: Long)
    fun totalBackup()
}
