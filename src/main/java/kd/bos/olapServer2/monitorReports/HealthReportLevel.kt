/*
 * Declares three severity levels, from most to least severe.
 */
package kd.bos.olapServer2.monitorReports

enum class HealthReportLevel{
    Error,
    Warning,
    Information,
}
