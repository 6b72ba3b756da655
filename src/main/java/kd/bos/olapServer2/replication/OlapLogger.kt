/*
 * Sends replication log lines to an SLF4J logger named "ReplicationLog" and, for warnings and
 * errors, also commits a health report to the workspace's report store. The static helpers in the
 * companion only log, while the instance methods also put the current replication status name,
 * read from the shared AtomicReference, into the report text. Message lambdas run only when the
 * matching level is enabled, so the message text and the health report are both skipped when that
 * level is off. Overloads that take a plain string or a Res template wrap it into the lambda-based
 * error path.
 */
package kd.bos.olapServer2.replication

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.getCurrentTime

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OlapLogger(
        val olapWorkspace: OlapWorkspace,
        val status: AtomicReference<ReplicationStatus>
) {
    companion object {
        @JvmField
        val logger: Logger = LoggerFactory.getLogger("ReplicationLog")

        val isInfoEnabled: Boolean get() = logger.isInfoEnabled

        fun info(info: String) {
            logger.info(info)
        }

        fun info(template: String, arg0: Any?) {
            logger.info(template, arg0)
        }

        fun info(template: String, arg0: Any?, arg1: Any?) {
            logger.info(template, arg0, arg1)
        }

        /**
         * Unlike the other info overloads, this one checks the level first, which avoids building
         * the varargs array for the three arguments when info is disabled.
         */
        fun info(template: String, arg0: Any?, arg1: Any?, arg2: Any?) {
            if (isInfoEnabled) {
                logger.info(template, arg0, arg1, arg2)
            }
        }

        fun warn(info: String) {
            logger.warn(info)
        }
    }

    val isWarnEnabled: Boolean get() = logger.isWarnEnabled

    inline fun warn(t: Throwable? = null, crossinline info: () -> String) {
        // The time-stamped id is built even when warn is disabled, and the status is read here and
        // again for the message text, as two separate reads.
        val reportId = "${status.get().name}-ReplicationWarn-${getCurrentTime()}"
        if (isWarnEnabled) {
            val message = info()
            olapWorkspace.healthReports.commit(HealthReport(reportId,
                    null,
                    "${status.get().name}-ReplicationWarn: $message",
                    HealthReportLevel.Warning,
                    PrivilegeType.None.code))
            // Passing the message through a "{}" template with the throwable last lets SLF4J fill
            // the placeholder and print the stack trace.
            if (t == null) logger.warn(message) else logger.warn("{}", message, t)
        }
    }

    /**
     * Same as the warn above, except that the caller supplies the report id instead of the
     * status-and-time one.
     */
    inline fun warn(reportId: String, t: Throwable? = null, crossinline info: () -> String) {
        if (isWarnEnabled) {
            val message = info()
            olapWorkspace.healthReports.commit(HealthReport(reportId,
                    null,
                    "${status.get().name}-ReplicationWarn: $message",
                    HealthReportLevel.Warning,
                    PrivilegeType.None.code))
            if (t == null) logger.warn(message) else logger.warn("{}", message, t)
        }
    }

    /**
     * The body is identical to warn(reportId, t, info), so both produce the same Warning report
     * and log line.
     */
    inline fun reportAndLog(reportId: String, t: Throwable? = null, crossinline info: () -> String) {
        if (isWarnEnabled) {
            val message = info()
            olapWorkspace.healthReports.commit(HealthReport(reportId,
                    null,
                    "${status.get().name}-ReplicationWarn: $message",
                    HealthReportLevel.Warning,
                    PrivilegeType.None.code))
            if (t == null) logger.warn(message) else logger.warn("{}", message, t)
        }
    }

    val isErrorEnabled: Boolean get() = logger.isErrorEnabled

    /**
     * Gated on error level rather than warn, and the report carries HealthReportLevel.Error and a
     * ReplicationError tag.
     */
    inline fun error(reportId: String, t: Throwable? = null, crossinline info: () -> String) {
        if (isErrorEnabled) {
            val message = info()
            olapWorkspace.healthReports.commit(HealthReport(reportId,
                    null,
                    "${status.get().name}-ReplicationError: $message",
                    HealthReportLevel.Error,
                    PrivilegeType.None.code))
            if (t == null) logger.error(message) else logger.error("{}", message, t)
        }
    }

    inline fun error(t: Throwable? = null, crossinline info: () -> String) {
        val reportId = "${status.get().name}-ReplicationError-${getCurrentTime()}"
        if (isErrorEnabled) {
            val message = info()
            olapWorkspace.healthReports.commit(HealthReport(reportId,
                    null,
                    "${status.get().name}-ReplicationError: $message",
                    HealthReportLevel.Error,
                    PrivilegeType.None.code))
            if (t == null) logger.error(message) else logger.error("{}", message, t)
        }
    }

    fun error(message: String, t: Throwable?) {
        // The message is already built, so the lambda only returns it, and inlining means no
        // lambda object is created.
        error(t) { message }
    }

    fun error(reportId: String, message: String, t: Throwable?) {
        error(reportId, t) { message }
    }

    /**
     * The message is a Res message whose {0}, {1} ... placeholders take args.
     */
    fun reportError(message: String, vararg args: Any?) {
        // Formatting sits inside the lambda, so Res.format runs only when error logging is
        // enabled.
        error { Res.format(message, *args) }
    }

    fun reportException(e: Throwable, message: String, vararg args: Any?) {
        // Passing e through makes the log line include its stack trace, and the time-stamped
        // health report is still committed.
        error(e) { Res.format(message, *args) }
    }
}
