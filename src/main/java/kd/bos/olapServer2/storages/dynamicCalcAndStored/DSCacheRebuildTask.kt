/*
 * Runs an async cube task that recomputes the data source cache for one partition. It wraps the
 * workspace in a DSCacheRebuildCubeWorkspaceProxy and pushes a cancel token, a timeout token and a
 * cache partition writer option onto OlapContext. It then computes the event's computing unit,
 * copies the temporary results into the main cube, pops the context in reverse order and finally
 * records the new dsVersion. Timeouts anywhere in the cause chain become warning health reports,
 * cancellations are ignored and any other error is rethrown.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import java.util.concurrent.CancellationException

import kd.bos.olapServer2.asyncTasks.CubeTask
import kd.bos.olapServer2.asyncTasks.TaskType
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.computingTimeOut
import kd.bos.olapServer2.computingEngine.ComputingLevel
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.InputRowWriterOption

class DSCacheRebuildTask(private val cubeWorkspace: CubeWorkspace, private val event: DSCacheRebuildEvent) : CubeTask(event.rebuildCacheItem.id, TaskType.DSCacheRebuild, event.rebuildCacheItem.key) {
    /**
     * One token serves both isCancel and cancel(), and the same token is pushed onto OlapContext
     * while computing runs.
     */
    private val cancellable = CancellableToken.createCancellable()

    override val isCancel: Boolean get() {
        return cancellable.isCancel
    }

    override fun cancel() {
        cancellable.cancel()
    }

    override fun run() {
        try {
            // An empty base partition throws IllegalArgumentException, which is neither a timeout
            // nor a cancellation, so the catch rethrows it.
            require(event.rebuildBasePartition.rowCount > 0)
            val proxy = DSCacheRebuildCubeWorkspaceProxy(cubeWorkspace, event.rebuildBasePartition, event.originValues)
            val wrapCubeWorkspace = CubeWorkspace("DSCacheRebuildTask-"  + event.rebuildCacheItem.key,
                    -1,
                    this.cubeWorkspace.metadataLock,
                    proxy.metadataStorage,
                    proxy)
            // 打开计算通道
            val run = listOf(cancellable, with(CancellableToken) { cancellable.withTimeout(2 * computingTimeOut) }, InputRowWriterOption.cachePartition)
            try {
                run.forEach { OlapContext.push(it) }
                // The first measure serves as the computing context's measure, so the metadata
                // must contain at least one measure.
                val measure = wrapCubeWorkspace.metadata.measures[0]
                val computingCtx = ComputingContext(wrapCubeWorkspace, null, measure,
                        ILinkedCubeWorkspaceCollection.EmptyLinkedCubeWorkspaceCollection,
                        event.resourcePool, DimensionFilterCollection(), emptyList(), measure.name)
                val level = ComputingLevel()
                level.add(event.computingUnit)

                // use closes the computing workspace even when compute throws, and the copy runs
                // only after compute returns.
                ComputingWorkspace(computingCtx, level, event.resourcePool, null).use {
                    it.compute()
                    it.copyTempCubeDataToMainCube()
                }
            } finally {
                // Items are popped in reverse of the push order so the context unwinds last-in
                // first-out, and this happens even when computing throws.
                run.indices.reversed().forEach { OlapContext.pop(run[it]) }
            }
            // 更新版本号
            val cacheSubWorkspace = cubeWorkspace.partitionWorkspaces.getOrCreate(event.rebuildCacheItem.id)
            cacheSubWorkspace.resourcePool.dsVersion = event.newDSVersion
        } catch (ex: Throwable) {
            when {
                // The whole cause chain is checked, so a TimeOutException wrapped inside another
                // exception still yields a warning rather than a rethrow.
                containException<CancellableToken.TimeOutException>(ex) -> cubeWorkspace.healthReports.commit(HealthReport(
                        "DSCacheRebuildTask",
                        cubeWorkspace.metadata.name,
                        "Rebuild DSCache timeout at partition ${event.rebuildBasePartition.partitionItem.key}",
                        HealthReportLevel.Warning,
                        PrivilegeType.None.code))
                containException<CancellationException>(ex) -> {
                    // 任务被取消，忽略
                }
                else -> throw ex
            }
        }
    }

    /**
     * Walks from the given throwable through each cause and returns true at the first one of type
     * T, or false when the chain ends.
     */
    private inline fun <reified T : Throwable> containException(containException: Throwable): Boolean {
        var cur: Throwable? = containException
        while (cur != null) {
            if (cur is T)
                return true

            cur = cur.cause
        }
        return false
    }

    override fun finallyBlock() {
        event.endCore()
    }
}
