/*
 * Copies finished redo files from the live redo folder into an "increment" folder under the backup
 * path, then trims old source redo files and recovery backups. A Worker thread runs preCheck once,
 * then wakes every minute or on wakeup() and calls copyRedoFiles with the current write page. Two
 * forward-only pointers are shared by the worker and callers of checkArchivedFile:
 * nextArchiveRedoFileStartLsn for copying and nextDeletedRedoFileLsn for source deletion.
 * deleteOutDateRedoFiles separately prunes archived files by age, and close() stops the worker and
 * waits for it.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport

import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.DiskFreeSpaceChecker
import kd.bos.olapServer2.tools.FileTools

class RedoArchiver(private val lsnContext: LSNContext,
                   private val replicationContext: ReplicationContext,
                   private val redoPath: String,
                   backupPath: String) : Closeable {
    private val worker = Worker(this::class.java.name)
    private val redoArchiverPath: String = Paths.get(backupPath, "increment").toString()
    /**
     * Start LSN of the next redo file to copy; it only moves forward, one file per pass that does
     * not throw.
     */
    private var nextArchiveRedoFileStartLsn: Long = 0L
    /**
     * Start LSN of the next source redo file deleteSrcRedoFile may remove; first set at the end of
     * preCheck.
     */
    private var nextDeletedRedoFileLsn: Long = 0L
    /**
     * Number of finished source files kept behind the current one; zero or less turns off all
     * source deletion.
     */
    private val redoKeepSegments: Long = replicationContext.workspace.currentNode.conf._node.redoKeepSegments.toLong()
    /**
     * copyRedoFiles stops copying when this checker returns a value below 16.
     */
    private val diskFreeSpaceChecker: DiskFreeSpaceChecker = DiskFreeSpaceChecker(
        reportId = "RedoArchiver-Out-Of-Disk-Space",
        rootPath = redoArchiverPath,
        healthReports = replicationContext.workspace.olapWorkspace.healthReports,
        dotReportError = false)

    /**
     * Set at the end of each deleteOutDateRedoFiles call; null until the first call.
     */
    private var lastDeleteOutDateRedozFileTime: Long? = null

    /**
     * Construction creates the archive folder and starts the worker at once, so both contexts must
     * be usable before this object is built.
     */
    init {
        FileTools.autoMakeDir(redoArchiverPath)
        start()
    }

    /**
     * A current LSN inside the first redo file (file start 0) means no earlier file is finished,
     * so there is nothing to archive.
     */
    internal fun checkArchivedFile(curRedoFileLsn: Long) {
        if (LSNUtil.fileLSN(curRedoFileLsn) == 0L) return
        copyRedoFiles { curRedoFileLsn }
    }

    /**
     * True only when a prune ran within the last day, and false before any prune.
     */
    private val isNeedDelete: Boolean
        get() {
            val nowTime = Date().time
            val cutoffTime = Instant.ofEpochMilli(nowTime).minus(1L, ChronoUnit.DAYS)
            val lastDeleteTime = lastDeleteOutDateRedozFileTime?.let { Instant.ofEpochMilli(it) }
            return lastDeleteTime != null && cutoffTime.isBefore(lastDeleteTime)
        }

    /**
     * A file is copied only when its start is below the start of the file holding the current LSN.
     * Example: pointer at F, current LSN inside the file starting at 3F, so F and 2F are copied
     * and the loop stops at 3F.
     */
    internal fun copyRedoFiles(curRedoFileLsn: () -> Long) {
        // Kept so the recovery files from this run's start up to the last LSN read are copied to
        // backup.
        val beginPoint = nextArchiveRedoFileStartLsn
        var curLastRedoFileLsn = 0L
        while (true) {
            if (worker.isStopped) break
            val space = diskFreeSpaceChecker.checkExecuteByFreeSpace()

            // Breaking here also skips the recovery-file copy and cleanup below.
            if (space < 16L) {
                break
            }
            
            curLastRedoFileLsn = curRedoFileLsn()
            val latestRedoFileStartLsn = LSNUtil.fileLSN(curLastRedoFileLsn)
            if (latestRedoFileStartLsn > nextArchiveRedoFileStartLsn) {
                val filename = LSNUtil.getFileName(nextArchiveRedoFileStartLsn)
                val destinationPath = Paths.get(redoArchiverPath, filename)
                val sourcePath = Paths.get(redoPath, filename)
                val archivedLsn = nextArchiveRedoFileStartLsn
                // A FileNotFoundException is caught inside copyFile, so a missing source still
                // advances the pointer; other errors leave it unchanged.
                check("copyFile") { copyFile(sourcePath, destinationPath); nextArchiveRedoFileStartLsn = LSNUtil.nextFileLSN(nextArchiveRedoFileStartLsn) }
                // At most one source file is trimmed per archived file.
                if (nextArchiveRedoFileStartLsn != archivedLsn) deleteSrcRedoFile(curLastRedoFileLsn)
                // Re-reads the current LSN each pass and keeps copying until the archive pointer
                // reaches the file being written or a copy fails.
                if (nextArchiveRedoFileStartLsn != archivedLsn && latestRedoFileStartLsn > nextArchiveRedoFileStartLsn) continue
            }
            
            
            replicationContext.workspace.backupRecordWorkspace.copyRecoveryFilesToBackup(redoPath, beginPoint, curLastRedoFileLsn)
            // Drops .backup recovery files up to the deletion pointer, which trails the archive
            // pointer.
            deleteRecoveryFiles(nextDeletedRedoFileLsn)
            break 
        }
    }

    /**
     * Age comes from last-modified time. Returns the oldest time among kept files, or Instant.MAX
     * when none remain.
     */
    fun deleteOutDateRedoFiles(): Instant {
        val nowTime = Date().time
        val cutoffTime = Instant.ofEpochMilli(nowTime).minus(OlapConfigItems.incrementRetentionDaysConfigItem.value.toLong(), ChronoUnit.DAYS)
        
        var minLSN = 0L
        // Starts at Long.MIN_VALUE so the first expired file always sets it.
        minLSN = Long.MIN_VALUE
        var exist = false
        var minTime = Instant.MAX
        File(redoArchiverPath).listFiles()?.filter { it.name.endsWith("redoz") }?.forEach {
                val attrs = Files.readAttributes(it.toPath(), BasicFileAttributes::class.java)
                val creationTime = attrs.lastModifiedTime().toInstant()
                if (creationTime.isBefore(cutoffTime)) {
                    val lsnRange = LSNUtil.getLsnRangeByFileName(it.nameWithoutExtension)
                    // Tracks the largest start LSN among the expired files.
                    if (lsnRange.first > minLSN) {
                        minLSN = lsnRange.first
                        exist = true
                    }

                    // The sequence log entry is removed before the file itself.
                    replicationContext.workspace.redoSeqLogger.deleteFileEntry(it.name)
                    it.delete()
                } else {
                    if (creationTime < minTime) {
                        minTime = creationTime
                    }
                }
            }

        if (exist) {
            // A second pass also removes any kept file whose start LSN is at or below the largest
            // expired start LSN.
            File(redoArchiverPath).listFiles()?.filter { it.name.endsWith("redoz") }?.forEach {
                val lsnRange = LSNUtil.getLsnRangeByFileName(it.nameWithoutExtension)
                if (lsnRange.first <= minLSN) {
                    replicationContext.workspace.redoSeqLogger.deleteFileEntry(it.name)
                    it.delete()
                }
            }
            // Redo index files are removed using the same largest expired start LSN.
            replicationContext.workspace.redoBloomFilterContainer.deleteRedoIndexFile(minLSN)
        }
        this.lastDeleteOutDateRedozFileTime = Date().time
        return minTime
    }

    private fun copyFile(src: Path, dst: Path) {
        // A destination already at full redo size counts as archived and is left untouched.
        if (Files.exists(dst) && Files.size(dst) == SeqRedoLogger.redoFileSize) {
            OlapLogger.warn("Archive thread try to archived repeatedly")
            return
        }
        // Copying into a .tmp name and then moving means a partial copy never appears under the
        // final name.
        val tmpPath = Paths.get("$dst.tmp")
        if (Files.exists(tmpPath)) {
            Files.deleteIfExists(tmpPath)
        }
        try {
            Files.deleteIfExists(dst)
            FileTools.copyFileByChannel(src.toFile(), tmpPath.toFile())
            FileTools.moveFile(tmpPath.toFile(), dst.toFile())
            // The file is registered with the sequence logger only after the move succeeds.
            replicationContext.workspace.redoSeqLogger.addFile(dst.toFile())
        } catch (ex: FileNotFoundException) {
            warn(ex)
        } finally {
            Files.deleteIfExists(tmpPath)
        }
    }

    private fun start() = worker.start()

    /**
     * Ends the worker's one-minute park early so it archives at once.
     */
    fun wakeup() = LockSupport.unpark(worker)

    /**
     * A second call does nothing. join blocks until the current copy pass finishes.
     */
    override fun close() {
        if (worker.isAlive && !worker.isStopped) {
            worker.isStopped = true
            wakeup()
            worker.join()
        }
    }

    /**
     * Swallows every Throwable and reports it as a warning, so one failure never ends the worker
     * loop.
     */
    private fun check(actionName: String? = null, action: () -> Unit) {
        try {
            action()
        } catch (t: Throwable) {
            if (actionName.isNullOrEmpty()) warn(t)
            else warn(t, actionName)
        }
    }

    /**
     * Does nothing when warn logging is off. Otherwise it commits a Warning health report whose id
     * ends with the action name and whose text starts with the replication status name.
     */
    private fun warn(t: Throwable, actionName: String? = null) {
        var rid = "Redo-Archiver-Waring"
        actionName?.let { rid += "-$it" }
        val logger = replicationContext.workspace.logger
        if (logger.isWarnEnabled) {
            val message = "redo archived error: ${t.message ?: ""}"
            val report = HealthReport(
                rid,
                null,
                "${(logger.status.get() as ReplicationStatus).name}-ReplicationWarn: $message",
                HealthReportLevel.Warning, PrivilegeType.None.code)
            logger.olapWorkspace.healthReports.commit(report)
            if (t != null) OlapLogger.logger.warn("{}", message, t)
            else OlapLogger.logger.warn(message)
        }
    }

    /**
     * Deletes at most one source file per call, and only when the file redoKeepSegments files back
     * from the current one is at or beyond the deletion pointer; a -1 result skips deletion.
     */
    private fun deleteSrcRedoFile(curRedoFileLsn: Long) {
        if (redoKeepSegments <= 0) return
        val lastDeleteLsn = LSNUtil.prevNFileLSN(curRedoFileLsn, redoKeepSegments)
        if (lastDeleteLsn != -1L && lastDeleteLsn >= nextDeletedRedoFileLsn) {
            val deleteFile = Paths.toFile(redoPath, LSNUtil.getFileName(nextDeletedRedoFileLsn))
            if (deleteFile.exists()) deleteFile.delete()
            nextDeletedRedoFileLsn = LSNUtil.nextFileLSN(nextDeletedRedoFileLsn)
        }
    }

    /**
     * Bulk version of deleteSrcRedoFile, used at startup. It compares names as strings and removes
     * every .redo file whose name sorts at or before the cutoff file's name.
     */
    internal fun clearSrcRedoFiles() {
        if (redoKeepSegments <= 0) return
        val nextLsn = lsnContext.nextWritePage
        val lastDeleteLsn = LSNUtil.prevNFileLSN(nextLsn, redoKeepSegments)
        if (lastDeleteLsn == -1L) return
        // Throws when the cutoff is the file being written; in preCheck this is caught by check.
        require(lastDeleteLsn != LSNUtil.fileLSN(nextLsn))
        val lastDeleteFile = LSNUtil.getFileName(lastDeleteLsn)
        fileSafeConstructor(redoPath).listFiles { _, fileName -> fileName.endsWith(".redo") }?.forEach {
            if (it.name <= lastDeleteFile) it.delete()
        }
        deleteRecoveryFiles(lastDeleteLsn)
    }

    private fun deleteRecoveryFiles(delLsn: Long) {
        val recoveryBackupPath = RecoveryFiles.getOrCreatePath(redoPath)
        // Backup files whose LSN is at or below delLsn are removed; unreadable or unlisted folders
        // are skipped.
        fileSafeConstructor(recoveryBackupPath).listFiles { _, fileName -> fileName.endsWith(".backup") }?.forEach {
            val fileLsn = LSNUtil.getLsnByBackupFileName(it.nameWithoutExtension)
            if (fileLsn <= delLsn) it.delete()
        }
    }

    inner class Worker(name: String) : Thread(name) {
        @Volatile
        var isStopped: Boolean = false
        override fun run() {
            // Runs once before the loop so both pointers are set before the first periodic pass.
            preCheck()
            while (!isStopped) {
                // Sleep up to one minute or until woken up, then archive the finished redo files
                check {
                    LockSupport.parkNanos(this, TimeUnit.MINUTES.toNanos(1))
                    // A method reference, so each pass inside copyRedoFiles reads the write page
                    // afresh.
                    copyRedoFiles(lsnContext::nextWritePage)
                }
            }
        }

        private fun preCheck() {
            // Must run first, because checkArchivedFile copies from this pointer.
            nextArchiveRedoFileStartLsn = updateNextArchiveRedoFileStartLsn()
            check("checkArchivedFile") { checkArchivedFile(lsnContext.nextWritePage) }
            check("clearSrcRedoFiles") { clearSrcRedoFiles() }
            val lastDeleteLsn = LSNUtil.prevNFileLSN(lsnContext.nextWritePage, redoKeepSegments)
            // Set after clearSrcRedoFiles so deletion resumes right after the last file removed
            // there, or at 0 when there is no such file.
            nextDeletedRedoFileLsn = if (lastDeleteLsn == -1L) 0 else LSNUtil.nextFileLSN(lastDeleteLsn)

        }

        /**
         * Resumes from the archive's last LSN, or else from the first source redo LSN, or else 0.
         * An unaligned LSN is rounded down to its file start, and copyFile then skips that file if
         * it is already archived at full size.
         */
        private fun updateNextArchiveRedoFileStartLsn(): Long {
            var lsn = LSNUtil.getRealLsnRangeByFolderPath(redoArchiverPath).last
            if (lsn == -1L) {
                lsn = LSNUtil.getLsnRangeByFolderPath(redoPath).first
                if (lsn == -1L) return 0L
            }
            if (lsn % SeqRedoLogger.redoFileSize != 0L) lsn = LSNUtil.fileLSN(lsn)
            return lsn
        }

    }

}
