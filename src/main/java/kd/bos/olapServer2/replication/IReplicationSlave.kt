/*
 * Slave-side replication node contract adding only a full backup operation.
 */
package kd.bos.olapServer2.replication

interface IReplicationSlave : IReplicationNode {
    fun totalBackup()
}
