/*
 * Routes health reports to the workspace they belong to: reports without a cube go to the global
 * workspace's container, and the others go to that cube's workspace. Reading collects reports from
 * the global container and from each loaded cube workspace.
 */
package kd.bos.olapServer2.monitorReports

import kd.bos.olapServer2.storages.OlapWorkspace

class OlapHealthReportContainer(private val olapWorkspace: OlapWorkspace) {

    fun commit(healthReport: HealthReport) {
        val cubeName = healthReport.cube
        if (cubeName == null) {
            olapWorkspace.healthReports.commit(healthReport)
        } else {
            olapWorkspace.getCubeWorkspace(cubeName).healthReports.commit(healthReport)
        }
    }

    fun solveById(id: String, cubeName: String?) {
        if (cubeName == null) {
            olapWorkspace.healthReports.solveById(id)
        } else {
            olapWorkspace.getCubeWorkspace(cubeName).healthReports.solveById(id)
        }
    }

    /**
     * Only the global container is cleared by tag, so cube workspaces keep their matching reports.
     */
    fun solveByTag(tag: String) {
        olapWorkspace.healthReports.solveByTag(tag)
    }

    fun getReports(excludeTag: String): Array<PlainHealthReport> {
        val reports = ArrayList<PlainHealthReport>()

        reports.addAll(olapWorkspace.healthReports.getReports(excludeTag))
        for (workspace in olapWorkspace.loadedWorkspaces) {
            reports.addAll(workspace.healthReports.getReports(excludeTag))
        }

        return reports.toTypedArray()
    }
}
