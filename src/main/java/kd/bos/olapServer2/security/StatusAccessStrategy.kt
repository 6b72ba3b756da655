/*
 * Turns a replication status into the bits it forbids by inverting the set of privileges that
 * status allows.
 */
package kd.bos.olapServer2.security

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.tools.Res

class StatusAccessStrategy(private val status: ReplicationStatus) : IAccessStrategy {

    public override val forbidPrivilege: Int

    public override val message: String
        get() = Res.format(Res.statusAccessStrategyException_1, status.name)

    init {
        // privileges allowed in this status; everything else is forbidden
        val r = when (status) {
            ReplicationStatus.None -> PrivilegeType.All.code

            // -1 xor 16 keeps every bit except TotalRecovery, so after inversion only
            // TotalRecovery is forbidden.
            ReplicationStatus.Master -> PrivilegeType.All.code xor PrivilegeType.TotalRecovery.code

            ReplicationStatus.Slave -> PrivilegeType.Read.code or PrivilegeType.TotalBackup.code or PrivilegeType.SingleCubeRecovery.code or PrivilegeType.SingleCubeBackup.code

            // None (0) inverts to -1, so every privilege is forbidden.
            ReplicationStatus.Transfering -> PrivilegeType.None.code

            ReplicationStatus.Backup -> PrivilegeType.Read.code or PrivilegeType.SingleCubeBackup.code

            ReplicationStatus.Recover -> PrivilegeType.None.code

            ReplicationStatus.Unavailable -> PrivilegeType.None.code

            ReplicationStatus.ReplayError -> PrivilegeType.None.code
            else -> throw NotSupportedException()
        }
        // For ReplicationStatus.None this gives 0, and AccessStrategyCollection.add does not store
        // strategies that forbid nothing.
        forbidPrivilege = r.inv()
    }
}
