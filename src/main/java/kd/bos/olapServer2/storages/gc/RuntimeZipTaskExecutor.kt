/*
 * Drives background compaction of a cube's rows in 65536-row segments on the shared
 * ZipTaskExecutor queue. checkLastTask queues one task per whole segment not yet split. onSubmit
 * runs writer gc when the data lock has no reader. Each runCore zips at most one segment while
 * holding the metadata read lock and the run lock. Failures become an Error health report and an
 * unhandled-exception event.
 */
package kd.bos.olapServer2.storages.gc

import java.util.concurrent.locks.Lock

import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.CubeResourcePool
import kd.bos.olapServer2.storages.ICubeDataLock
import kd.bos.olapServer2.storages.ICubeMetadataLock
import kd.bos.olapServer2.storages.bitmapIndexes.WriterArrayPool
import kd.bos.olapServer2.tools.getCurrentTime

class RuntimeZipTaskExecutor : ZipTaskExecutor<RuntimeZipTaskExecutor.ZipTaskContext>() {

    class ZipTaskContext(
        val healthReports: HealthReportContainer,
        val pool: CubeResourcePool,
        val metadataLock: ICubeMetadataLock,
        val dataLock: ICubeDataLock)

    /**
     * Makes checkLastTask act only on its first call; every later call returns at once.
     */
    private var _checked = false
    fun checkLastTask(
            healthReports: HealthReportContainer,
            pool: CubeResourcePool,
            metadataLock: ICubeMetadataLock,
            dataLock: ICubeDataLock) {

        if (_checked) return
        _checked = true

        // Shifting by 16 divides by 65536 to get segment indexes. For example, rowCount 200000 and
        // splitCount 65536 give 3 - 1 = 2 tasks.
        var splitSegmentIndex = (pool.splitCount shr 16)
        var rowSegmentIndex = (pool.rowCount shr 16)
        var needZipSegmentCount = rowSegmentIndex - splitSegmentIndex
        if (needZipSegmentCount > 0) {
            submit(ZipTaskContext(healthReports, pool, metadataLock, dataLock), needZipSegmentCount)
        }
    }

    override fun onSubmit(context: ZipTaskContext, oldTaskCount: Long, newTaskCount: Long) {
        //gc writer
        var dataLock = context.dataLock
        if (dataLock.notHasReader()) {
            context.pool.sharedResource.gcForWriter1()
            context.pool.sharedResource.gcForWriter2()
        }
    }

    override fun runCore(context: ZipTaskContext, runLock: Lock): Boolean {
        // This attempt does not block. Returning false makes the base loop resubmit after a short
        // sleep, and the pending count is not consumed.
        var metaLock = context.metadataLock.tryGetReadLock()
        if (metaLock === null) return false
        metaLock.use {

            runLock.lock()
            try {

                // Checked under the run lock, so nothing is zipped once close() has passed its
                // wait.
                if (isClosed) return true

                //split data segment
                var splitCount = context.pool.splitCount
                // Only a full segment is zipped. With rowCount 140000 and splitCount 65536, 74464
                // rows remain, so rows 65536 to 131071 are zipped and splitCount becomes 131072. A
                // call with fewer rows still returns true and consumes a task.
                if (context.pool.rowCount - splitCount >= 65536) {
                    var zipInputRowList = context.pool.zipInputRowList
                    zipInputRowList.zip(WriterArrayPool.getOrCreate(), splitCount)
                    context.pool.splitCount = splitCount + 65536
                    context.pool.tryReleaseResource()
                }
                var dataLock = context.dataLock
                if (dataLock.notHasReader() && dataLock.notHasWriter()) {
                    //gc SplitRowList
                    context.pool.sharedResource.gcForZip()
                }
            } finally {
                runLock.unlock()
            }

        }
        return true
    }

    /**
     * Wraps the failure with the cube name, records an Error health report keyed by the current
     * time, then raises the wrapped exception as an event.
     */
    override fun onError(context: ZipTaskContext, ex: Throwable) {
        var cubeName = context.pool.cube.name
        var ex2 = OlapRuntimeException("Zip data task error at " + cubeName + ". "
                + ex.message, cubeName, ex)
        context.healthReports.commit(HealthReport(
                "zip-" + getCurrentTime(), cubeName,
                ex.message ?: "zip data error",
                HealthReportLevel.Error,
                PrivilegeType.Write.code
        ))
        UnhandledExceptionEventArgs.onError(this, ex2, "ZipData")
    }
}
