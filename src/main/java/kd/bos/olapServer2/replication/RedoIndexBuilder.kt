/*
 * Runs a background thread that builds bloom-filter indexes over the redo log, one whole redo file
 * at a time, and moves older index files into a backup directory. The constructor first loads the
 * container state and creates the writer, then starts the worker. The worker calls
 * buildBloomFilter with the latest write LSN from lsnContext, then parks for up to 60 seconds or
 * until wakeup unparks it. nextIndexRedoLsn is the shared cursor: it is reloaded from the
 * container when the bloom-filter config changes and moves forward one file after each file is
 * indexed. Errors are caught by check and become warning health reports, so the worker loop keeps
 * going until close stops it and waits for it to exit.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.tools.FileTools

class RedoIndexBuilder(
        internal val lsnContext: LSNContext,
        private val replicationContext: ReplicationContext) : Closeable {

    private val redoBloomFilterContainer = replicationContext.workspace.redoBloomFilterContainer

    private val bloomRedoIndexPath = redoBloomFilterContainer.bloomRedoIndexPath

    private val bloomBackupIndexPath = redoBloomFilterContainer.bloomBackupIndexPath

    private val worker = Worker(this::class.java.name)

    private var nextIndexRedoLsn = redoBloomFilterContainer.nextIndexRedoLsn

    /**
     * Initializer order matters: this block runs before bloomFilterWriter is built and before the
     * worker starts, so the cursor reflects the container's state before any indexing.
     */
    init {
        init()
    }

    internal val bloomFilterWriter = RedoBloomFilter.RedoRecordBloomFilterWriter(redoBloomFilterContainer)

    /**
     * The worker is started only after bloomFilterWriter is assigned, because the thread calls
     * buildBloomFilter, which uses the writer.
     */
    init {
        worker.start()
    }

    private fun init() {
        // A failed container init is only warned, so construction and later reloads go on with
        // whatever nextIndexRedoLsn the container then reports.
        check("initBloomFilterInfo") { redoBloomFilterContainer.init() }
        nextIndexRedoLsn = redoBloomFilterContainer.nextIndexRedoLsn
    }

    /**
     * Indexes redo files from nextIndexRedoLsn up to but not including the file that holds the
     * latest LSN, because that file may still be growing. It returns once caught up or when the
     * worker is stopped, and it checks isStopped only between files.
     */
    internal fun buildBloomFilter(getLatestLsn: () -> Long) {
        while (!worker.isStopped) {
            // On a config change the cursor is reloaded and the writer is reset to the container's
            // next written LSN, so indexing resumes from the container's recorded position.
            if (redoBloomFilterContainer.bloomFilterConfigHasChanged()) {
                init()
                bloomFilterWriter.reset(redoBloomFilterContainer.nextWroteBloomFilterLSN)
            }
            val latestLsn = getLatestLsn()
            val startLsn = nextIndexRedoLsn
            val latestRedoFileStartLsn = LSNUtil.fileLSN(latestLsn)
            // Example: if the latest LSN lies in the file that starts at nextIndexRedoLsn, that
            // file is still current and nothing is indexed.
            if (latestRedoFileStartLsn <= nextIndexRedoLsn) {
                break
            }
            // one redo file spans 16M of LSN
            val endLsn = startLsn + 16777216 - 1
            val ctx = SlaveLSNContext(startLsn, endLsn, -1)
            val redoRecordIter = RedoMergedRecordCombineReader(replicationContext.workspace.redoSeqLogger, ctx, isIndexBuilder = true)

            // A failed write is only warned and the cursor still advances below, so that file is
            // passed over rather than retried.
            check("writingBloomFilter") {
                // use closes the reader and its open resources after the write, even if the write
                // throws.
                redoRecordIter.use { bloomFilterWriter.write(startLsn, it) }
            }
            nextIndexRedoLsn = LSNUtil.nextFileLSN(nextIndexRedoLsn)
            backupFile()
            if (latestRedoFileStartLsn <= nextIndexRedoLsn) {
                break
            }
        }
    }

    private fun backupFile() {
        // Finds the index file that covers the redo file just indexed, then steps back
        // singleFileBloomFilterNum * indexFileKeepNum file LSNs. The index file at that LSN is
        // moved into the backup directory, so only that many filters stay in bloomRedoIndexPath.
        val curIndexFileLsn = redoBloomFilterContainer.getIndexFileLsnByRedoLsn(LSNUtil.prevNFileLSN(nextIndexRedoLsn, 1))
        val backupFileLsn = LSNUtil.prevNFileLSN(curIndexFileLsn,
                redoBloomFilterContainer.singleFileBloomFilterNum * redoBloomFilterContainer.indexFileKeepNum)
        if (backupFileLsn == -1L) {
            // 还没滚到需要备份文件的时候，直接退出
            return
        }
        val fileName = RedoBloomFilter.BloomFilterContainer.getIndexFileNameWithExtension(backupFileLsn)
        val srcFile = Paths.get(bloomRedoIndexPath, fileName)
        if (!Files.exists(srcFile)) {
            // 文件不存在，直接退出
            return
        }
        val targetFile = Paths.get(bloomBackupIndexPath, fileName)
        // The target is cleared before the copy, and the source is deleted only after the copy
        // succeeds, so a failed copy leaves the source in place.
        Files.deleteIfExists(targetFile)
        FileTools.copyFileByChannel(srcFile.toFile(), targetFile.toFile())
        Files.deleteIfExists(srcFile)
    }

    private fun check(actionName: String? = null, action: () -> Unit) {
        try {
            action()
        } catch (t: Throwable) {
            if (actionName.isNullOrEmpty()) {
                warn(t)
            } else {
                warn(t, actionName)
            }
        }
    }

    private fun warn(t: Throwable, actionName: String? = null) {
        // The action name makes the report id distinct per step, for example
        // "BloomFilter_builder-Waring-writingBloomFilter".
        var rid = "BloomFilter_builder-Waring"
        actionName?.let {
            rid = "$rid-$it"
        }
        val logger = replicationContext.workspace.logger
        // Both the health report and the log line are produced only when warn logging is enabled.
        if (logger.isWarnEnabled) {
            val message = t.message ?: ""
            val messageText = "bloomFilter build error: $message"
            val report = HealthReport(
                    rid,
                    null,
                    "${logger.status.get().name}-ReplicationWarn: $messageText",
                    HealthReportLevel.Warning,
                    PrivilegeType.None.code)

            logger.olapWorkspace.healthReports.commit(report)
            if (t == null) {
                OlapLogger.logger.warn(messageText)
            } else {
                OlapLogger.logger.warn("{}", messageText, t)
            }
        }
    }

    /**
     * Ends the worker's 60-second park early so new redo data is indexed at once.
     */
    fun wakeup() {
        LockSupport.unpark(worker)
    }


    override fun close() {
        // Acts only once; join waits for the current pass to end, which happens after the file
        // being written finishes.
        if (worker.isAlive && !worker.isStopped) {
            worker.isStopped = true
            wakeup()
            worker.join()
        }
    }

    internal inner class Worker(name: String) : Thread(name) {
        /**
         * Volatile so that the flag set by close on another thread is seen by the worker loop and
         * by buildBloomFilter.
         */
        @Volatile
        var isStopped = false

        override fun run() {
            while (!isStopped) {
                // If building throws, the park is skipped and the next pass starts at once.
                check {
                    // The latest LSN is read again before each file, so data written during a pass
                    // is picked up in that same pass.
                    buildBloomFilter(lsnContext::nextWritePage)
                    val timeout = TimeUnit.SECONDS.toNanos(INDEX_BUILDER_PARK_TIMEOUT_SECOND)
                    LockSupport.parkNanos(this, timeout)
                }
            }
        }
    }

    companion object {
        private const val INDEX_BUILDER_PARK_TIMEOUT_SECOND = 60L
    }
}
