package kd.bos.olapServer2.monitorReports

import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.security.IAccessStrategy

/**
 * A health report committed to a HealthReportContainer. While it is there it forbids the
 * privileges in privilegeType (bits of PrivilegeType codes), with its message as the reason.
 * A report with the same source id replaces the earlier one.
 */
class HealthReport(
    source: String,
    cubeName: String?,
    message: String,
    healthReportLevel: HealthReportLevel,
    privilegeType: Int,
    tags: Set<String>? = null
) : PlainHealthReport(source, cubeName, message, healthReportLevel, tags), IAccessStrategy {
    @get:JsonIgnore
    override val forbidPrivilege: Int = privilegeType
}
