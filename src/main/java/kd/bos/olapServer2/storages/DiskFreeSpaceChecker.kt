/*
 * Watches free space on the disk holding rootPath, sorts it into bands, and commits or solves a
 * health report under reportId for each band. checkExecuteByFreeSpace is the single entry point.
 * It reads a cached (time, MB) pair and queries the disk only when the cache is stale for its
 * band, then stores the new reading. When dotReportError is set, repair turns error levels into
 * warnings, and the report carries PrivilegeType.None as its privilege code.
 */
package kd.bos.olapServer2.storages

import java.io.File

import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.tools.Res

/**
 * @param dotReportError 是否禁止健康报告中的error，禁止时以warning代替
 */
class DiskFreeSpaceChecker(
    private val reportId: String,
    private val rootPath: String,
    private val healthReports: HealthReportContainer,
    private val dotReportError: Boolean
) {

    private val freeSpaceFile: File by lazy {
        fileSafeConstructor(rootPath)
    }

    /**
     * Starts at (-1, 0): a cached value of 0 MB is below 10 GiB, so the first call always queries
     * the disk.
     */
    private var lastGetSpacePair: Pair<Long/*上次调用这个方法的本地时间*/, Long/*上次调用这个方法返回的值*/> = Pair(-1L, 0L)

    //是否禁止健康报告中的error，禁止时以warning代替
    private fun repair(level: HealthReportLevel): HealthReportLevel =
        if (dotReportError && level == HealthReportLevel.Error) HealthReportLevel.Warning else level

    //返回最后一次刷新的剩余空间 MB
    fun checkExecuteByFreeSpace(): Long {
        // Works on a local copy; when no refresh is due, the cached MB value is returned
        // unchanged.
        var last = lastGetSpacePair
        val currentTime = System.currentTimeMillis()
        var (lastTime, lastFreeMB) = last
        //  <10G每次刷新，<30G每1min刷新，>=30G每20min刷新
        if (lastFreeMB < 10 * 1024
            || (lastFreeMB < (30 * 1024) && currentTime - lastTime > 1 * 60 * 1000)
            || (lastFreeMB >= (30 * 1024) && currentTime - lastTime > 20 * 60 * 1000)
        ) {
            // commit health report
            if (!freeSpaceFile.exists()) {
                // 工作目录不存在
                val report = HealthReport(
                    reportId,
                    null,
                    Res.format(Res.olapWorkspaceException_11, freeSpaceFile.absolutePath),
                    repair(HealthReportLevel.Error),
                    if (dotReportError) PrivilegeType.None.code else PrivilegeType.All.code.inv()
                )
                healthReports.commit(report)
                // Returns -1 without touching the cache, so a cached value under 10 GiB makes the
                // next call check again.
                return -1
            }
            //剩余空间 MB  4096=4G 10240=10G 30720=30G
            val freeSpace = freeSpaceFile.freeSpace / 1024 / 1024
            //不大于4G
            if (freeSpace <= 4 * 1024 && freeSpace >= 0) {
                // Covers up to 4096 MB, including exactly 4096, because this test runs before the
                // next band's. The message gets whole GiB by integer division: 3000 MB gives 2.
                val report = HealthReport(
                    reportId,
                    null,
                    Res.format(Res.olapWorkspaceException_3, freeSpace / 1024),
                    repair(HealthReportLevel.Error),
                    //是否禁止健康报告中的error
                    if (dotReportError) PrivilegeType.None.code
                    else (PrivilegeType.Read.code or PrivilegeType.SingleCubeBackup.code).inv()
                )
                healthReports.commit(report)
            }
            //大于4G且不大于10G
            else if (freeSpace <= 10 * 1024 && freeSpace >= 4 * 1024) {
                // Covers 4097 to 10240 MB; here the privilege code is the four codes or-ed
                // together, not inverted.
                val report = HealthReport(
                    reportId,
                    null,
                    Res.format(Res.olapWorkspaceException_3, freeSpace / 1024),
                    repair(HealthReportLevel.Error),
                    //是否禁止健康报告中的error
                    if (dotReportError) PrivilegeType.None.code
                    else PrivilegeType.Compute.code or PrivilegeType.TotalRecovery.code or PrivilegeType.TotalBackup.code or PrivilegeType.SingleCubeRecovery.code
                )
                healthReports.commit(report)
            }
            //大于10G且不大于30G
            else if (freeSpace <= 30 * 1024 && freeSpace >= 10 * 1024) {
                // Covers 10241 to 30720 MB: always a warning with PrivilegeType.None, whatever
                // dotReportError is.
                val report = HealthReport(
                    reportId,
                    null,
                    Res.format(Res.olapWorkspaceException_10, freeSpace / 1024),
                    HealthReportLevel.Warning,
                    PrivilegeType.None.code
                )
                healthReports.commit(report)
            } else if (lastFreeMB <= (30 * 1024) && lastFreeMB >= 0)
                // Above 30720 MB, the report is solved only when the previous reading was within 0
                // to 30720 MB, so a band report may still be open; the initial cached 0 qualifies.
                healthReports.solveById(reportId)
            last = Pair(currentTime, freeSpace)
            lastGetSpacePair = last
        }
        return last.second
    }
}
