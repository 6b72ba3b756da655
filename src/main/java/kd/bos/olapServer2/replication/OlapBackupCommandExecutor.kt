/*
 * Runs a total backup on the replication workspace, choosing the path from the node's current
 * replication status. run rejects a node with no replication role, checks the total-backup action,
 * then hands off to the master or slave routine. The slave routine and lockTotalBackup both move
 * the status to Backup by compare-and-set and restore the earlier status in a finally block. The
 * slave routine does nothing when that swap fails, while lockTotalBackup throws.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.security.OlapActions
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.Res

class OlapBackupCommandExecutor(
    private val replicationWorkspace: ReplicationWorkspace,
    private val backupType: BackupType
) {

    fun run() {
        // A node without a replication role gets the same not-supported error as an unknown
        // status.
        if (replicationWorkspace.currentNode.value is ReplicationNone) {
            throw Res.getNotSupportedException(Res.olapBackupCommandExecutorException_1, replicationWorkspace.status)
        }
        replicationWorkspace.verify(null, OlapActions.ActionTotalBackup)
        when (replicationWorkspace.status) {
            ReplicationStatus.Master -> masterOlapBackup()
            ReplicationStatus.Slave -> slaveOlapBackup()
            else -> throw Res.getNotSupportedException(Res.olapBackupCommandExecutorException_1, replicationWorkspace.status)
        }
    }

    private fun masterOlapBackup() {
        when (backupType) {
            BackupType.Total -> {
                val masterNode = replicationWorkspace.currentNode.value
                // This throws IllegalArgumentException if the current node is not a
                // ReplicationMaster when it is read here.
                require(masterNode is ReplicationMaster)
                masterNode.totalBackup()
            }
            BackupType.LockTotal -> {
                lockTotalBackup(replicationWorkspace)
            }
            else -> {
            }
        }
    }

    private fun slaveOlapBackup() {
        if (replicationWorkspace.compareAndSetStatus(ReplicationStatus.Slave, ReplicationStatus.Backup)) {
            try {
                val slaveNode = replicationWorkspace.currentNode.value
                require(slaveNode is ReplicationSlave)
                when (backupType) {
                    BackupType.Total,
                    BackupType.LockTotal -> {
                        // Backup and compactIndex run under one write lock, so no other holder of
                        // that lock runs between the two steps.
                        replicationWorkspace.olapWorkspace.lockManager.enterWrite {
                            slaveNode.totalBackup()
                            slaveNode.compactIndex()
                        }
                    }
                    else -> {
                    }
                }
            } finally {
                // This runs even if the backup throws, and it sets Slave again only while the
                // status is still Backup.
                replicationWorkspace.compareAndSetStatus(ReplicationStatus.Backup, ReplicationStatus.Slave)
            }
        }
    }

    companion object {

        /**
         * 仅在 Master 节点或指定的 expectStatus 状态下有效
         */
        fun lockTotalBackup(replicationWorkspace: ReplicationWorkspace, expectStatus: ReplicationStatus = ReplicationStatus.Master) {
            // With the default expectStatus the status goes from Master to Backup; any other
            // starting status fails the swap and throws.
            val isSet = replicationWorkspace.compareAndSetStatus(expectStatus, ReplicationStatus.Backup)
            if (isSet.not()) {
                throw Res.getRuntimeException(Res.replicationManagerException_3, replicationWorkspace.status)
            }
            try {
                // The metadata read lock is held for the whole locked backup.
                replicationWorkspace.olapWorkspace.olapMetadataLock.enterRead {
                    val masterNode = replicationWorkspace.currentNode.value
                    require(masterNode is ReplicationMaster)
                    masterNode.lockTotalBackup()
                }
            } finally {
                replicationWorkspace.compareAndSetStatus(ReplicationStatus.Backup, expectStatus)
            }
        }
    }
}
