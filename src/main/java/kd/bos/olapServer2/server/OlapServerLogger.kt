/*
 * Every info, warn and error overload forwards its template and arguments unchanged to one shared
 * replication logger. Only reportAndError also touches the health report container passed to the
 * constructor. That method first records the report and then writes the error line.
 */
package kd.bos.olapServer2.server

import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.monitorReports.OlapHealthReportContainer
import kd.bos.olapServer2.replication.OlapLogger
import kd.bos.olapServer2.security.PrivilegeType

/**
 * The logger that the host hands to backupOlap and cleanBackupFiles: it writes to the replication
 * log, and reportAndError also commits an error report, forbidding nothing, to the health reports.
 */
class OlapServerLogger(private val healthReports: OlapHealthReportContainer) : IOlapLogger {
    /**
     * Read once when the object is built; later calls don't read OlapLogger.logger again.
     */
    private val logger = OlapLogger.logger

    override fun info(info: String) = logger.info(info)
    override fun info(template: String, arg0: Any?) = logger.info(template, arg0)
    override fun info(template: String, arg0: Any?, arg1: Any?) = logger.info(template, arg0, arg1)
    /**
     * The spread passes each array element as its own argument, so the template fills its
     * placeholders one by one rather than receiving a single array.
     */
    override fun info(template: String, vararg args: Any) = logger.info(template, *args)

    override fun warn(warn: String) = logger.warn(warn)
    override fun warn(template: String, arg0: Any?) = logger.warn(template, arg0)
    override fun warn(template: String, arg0: Any?, arg1: Any?) = logger.warn(template, arg0, arg1)
    override fun warn(template: String, vararg args: Any) = logger.warn(template, *args)

    override fun error(error: String) = logger.error(error)
    override fun error(template: String, arg0: Any?) = logger.error(template, arg0)
    override fun error(template: String, arg0: Any?, arg1: Any?) = logger.error(template, arg0, arg1)
    override fun error(template: String, vararg args: Any) = logger.error(template, *args)

    override fun reportAndError(reportId: String, cubeName: String?, reportMessage: String, t: Throwable) {
        // The report is committed before the log line is written; a null cubeName goes into the
        // report as it is.
        healthReports.commit(HealthReport(reportId, cubeName, reportMessage, HealthReportLevel.Error, PrivilegeType.None.code))
        // Only this log line carries the throwable; the report keeps just reportMessage.
        logger.error(reportMessage, t)
    }
}
