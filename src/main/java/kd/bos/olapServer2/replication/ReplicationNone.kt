/*
 * Stands in as the replication node when replication is off. start only switches the workspace to
 * None status. Display info is empty, currentLSN and isDirty always throw NotSupportedException,
 * and close does nothing.
 */
package kd.bos.olapServer2.replication

import java.util.HashMap

import kd.bos.olapServer2.common.NotSupportedException

class ReplicationNone(val context: ReplicationContext) : IReplicationNode {
    override fun start() {
        context.workspace.switchStatus(ReplicationStatus.None)
    }

    override fun getDisplayInfo(): HashMap<String, Any> = HashMap()
    override val currentLSN: Long get() = throw NotSupportedException("ReplicationNone not supported currentLSN")
    override fun isDirty(preLSN: Long): Boolean = throw NotSupportedException("ReplicationNone not supported isDirty")
    override fun close() {

    }
}
