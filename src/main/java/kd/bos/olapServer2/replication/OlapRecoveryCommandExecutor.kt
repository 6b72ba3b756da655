/*
 * Runs an offline recovery. It fails unless the current replication node is ReplicationNone, then
 * builds an OlapRecovery from the workspace, redo path and backup directory, which recovers and
 * replays.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.Res

class OlapRecoveryCommandExecutor(
    private val replicationWorkspace: ReplicationWorkspace,
    private val redoPath: String,
    private val backupFileDirPath: String
) {
    fun run() {
        if (replicationWorkspace.currentNode.value !is ReplicationNone)
            throw Res.getNotSupportedException(Res.olapRecoveryCommandExecutorException_1, replicationWorkspace.status)

        val recovery = OlapRecovery(
            replicationWorkspace,
            redoPath,
            backupFileDirPath
        )
        recovery.recoveryAndReplay()
    }
}
