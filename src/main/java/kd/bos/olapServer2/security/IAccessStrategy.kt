package kd.bos.olapServer2.security

/**
 * A rule that forbids some privileges (bits of PrivilegeType codes); message says why.
 */
interface IAccessStrategy {
    val forbidPrivilege: Int

    val message: String
}
