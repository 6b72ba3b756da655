/*
 * Privileges are single bit flags that can be ORed together, and All has every bit set.
 */
package kd.bos.olapServer2.security

enum class PrivilegeType(val code:Int) {
    None(0),
    Read(1),
    Write(2),
    MetadataWrite(4),
    TotalBackup(8),
    TotalRecovery(16),
    SingleCubeBackup(32),
    SingleCubeRecovery(64),
    Compute(128),
    All(-0x1);
}
