/*
 * Each action's code is the OR of every privilege bit it needs, and verification requires all of
 * them, so ActionCompute (1 or 2 or 128 = 131) needs read, write and compute.
 */
package kd.bos.olapServer2.security

enum class OlapActions(val code: Int){
    ActionQuery(PrivilegeType.Read.code),
    ActionMetadataUpdate(PrivilegeType.MetadataWrite.code),
    ActionTotalBackup(PrivilegeType.Read.code or PrivilegeType.TotalBackup.code),
    ActionTotalRecovery(PrivilegeType.Write.code or PrivilegeType.TotalRecovery.code),
    ActionCubeBackup(PrivilegeType.Read.code or PrivilegeType.SingleCubeBackup.code),
    ActionCubeRecovery(PrivilegeType.SingleCubeRecovery.code),
    ActionCompute(PrivilegeType.Read.code or PrivilegeType.Write.code or PrivilegeType.Compute.code),
    ActionWrite(PrivilegeType.Read.code or PrivilegeType.Write.code);
}
