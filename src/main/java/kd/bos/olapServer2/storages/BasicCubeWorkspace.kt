/*
 * Concrete workspace that adds nothing to AbstractCubeWorkspace, passing metadata, storage path
 * and health reports straight to it.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.monitorReports.HealthReportContainer

class BasicCubeWorkspace(metadata: Cube,
                         path: String,
                         healthReports: HealthReportContainer)
    : AbstractCubeWorkspace(metadata, path, healthReports)
