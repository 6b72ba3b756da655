/*
 * Keeps health reports keyed by id and mirrors every change into the access strategy collection,
 * so each stored report is registered there and each replaced or removed one is unregistered.
 * Every method synchronizes on the container, so the map change and the strategy change happen
 * together.
 */
package kd.bos.olapServer2.monitorReports

import kd.bos.olapServer2.security.AccessStrategyCollection

class HealthReportContainer(private val accessStrategy: AccessStrategyCollection) {
    private val _reports = HashMap<String, HealthReport>()

    @Synchronized
    fun commit(report: HealthReport) {
        val reportKey = report.id
        // put returns any report already stored under the same id, and that report must be
        // unregistered before the new one is added.
        val oldReport = _reports.put(reportKey, report)
        if (oldReport != null)
            accessStrategy.remove(oldReport)
        accessStrategy.add(report)
    }

    @Synchronized
    fun solveById(reportId: String) {
        val oldReport = _reports.remove(reportId)
        if (oldReport != null)
            accessStrategy.remove(oldReport)
    }

    @Synchronized
    fun solveByTag(tag: String) {
        // With removeIf, the strategy removal happens in the same pass as the map removal; reports
        // with null tags are kept.
        _reports.values.removeIf { report ->
            val removeIt = report.tags?.contains(tag) ?: false
            if (removeIt) {
                accessStrategy.remove(report)
            }
            removeIt
        }
    }

    @Synchronized
    fun getReports(excludeTag: String?): Array<PlainHealthReport> {
        // A null or empty excludeTag returns every report unfiltered.
        return if (excludeTag.isNullOrEmpty()) {
            _reports.values.toTypedArray()
        } else {
            _reports.values.filter { report -> !(report.tags?.contains(excludeTag) ?: false) }.toTypedArray()
        }
    }
}
