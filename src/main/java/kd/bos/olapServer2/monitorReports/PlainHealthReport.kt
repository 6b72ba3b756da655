package kd.bos.olapServer2.monitorReports

/**
 * The data of a health report as it is shown to a client: its id, the cube it concerns (null for
 * the whole server), the message, the level and the tags it can be solved by.
 */
open class PlainHealthReport(
    val id: String,
    val cube: String?,
    val message: String,
    val level: HealthReportLevel,
    val tags: Set<String>?
)
