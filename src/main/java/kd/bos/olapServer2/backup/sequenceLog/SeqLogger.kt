/*
 * Appends numbered commands to sequence log files in rootPath, starting a new file and scheduling
 * compression once the active file is full by fileMaxNumber. Construction order matters: reader
 * loads the existing entries, _logWriter then reopens or creates the active file as the last
 * entry, the init block queues startup zip and archive tasks, and _cacheWriter hands each written
 * command on to _logWriter. The entry array held by reader is shared state: every roll,
 * compression and rename replaces it through resetEntries, with the active writer kept last.
 * archiveLogBeforeDelete moves current logs and 7z files into a timestamped archive folder and
 * zips them on threadPool.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.toFile
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.TimeTools

class SeqLogger(
    private val rootPath: String,
    private val fileMaxNumber: Long,
    zipFilesCount: Int,
    faultToleranceSize: Int,
    threadPool: ExecutorService = defaultZipThreadPool,
    seqLogNameStrategy: SeqLogNameStrategy,
    val archiveDir: String?
) : AbstractSeqLogger(
    rootPath,
    archiveDir,
    zipFilesCount,
    threadPool,
    seqLogNameStrategy,
    true
) {
    /**
     * Built first because the _logWriter initializer reads its entries; autoMkArchiveDir is called
     * before anything else uses it.
     */
    override val reader: SeqLogDirectoryContainerEntry = run {
        val entry = SeqLogDirectoryContainerEntry(seqLogNameStrategy, rootPath, archiveDir)
        entry.autoMkArchiveDir()
        entry
    }

    /**
     * Swaps the source files just compressed for their single 7z entry, then re-sorts by start so
     * the entry order stays ascending by sequence.
     */
    override fun updateEntries(srcEntries: Array<SeqLogFileEntry>, addEntry: SeqLog7zEntry) {
        reader.resetEntries {
            it.toMutableList().apply {
                removeAll(srcEntries.toSet())
                add(addEntry)
                if (size > 1) sortBy { seq -> seq.start }
            }.toTypedArray()
        }
    }

    /**
     * Returns the timestamp used in the "Deleted-" folder name, or null when archiveDir is null or
     * no log file has content; with waitZip true it blocks until the zip task ends.
     */
    fun archiveLogBeforeDelete(waitZip: Boolean = false): String? {
        val archiveDir = archiveDir ?: return null
        val formattedTime = TimeTools.dateToFormattedTime(Date())

        val targetDirFile = Paths.get(archiveDir, "Deleted-$formattedTime").toFile()
        FileTools.autoMakeDir(targetDirFile.path)

        val validLogNames: List<String>? = getValidLogNameList()
        if (validLogNames.isNullOrEmpty()) return null

        //将所有有效日志文件移动到归档文件夹中
        validLogNames.forEach { logFileName ->
            FileTools.moveFile(File(rootPath, logFileName), File(targetDirFile, logFileName))
        }

        //将所有已经被7z压缩日志文件移动到归档文件夹中
        moveArchivedLogFile(targetDirFile)

        // 触发压缩
        val addZipBeforeLogDeleteFuture = this.addZipBeforeLogDelete(targetDirFile, validLogNames)

        if (waitZip)
            // The submitted task catches its own errors, so this wait only blocks until the task
            // finishes.
            addZipBeforeLogDeleteFuture?.get()
        return formattedTime
    }

    /**
     * 增加归档日志文件的压缩任务
     */
    private fun addZipBeforeLogDelete(targetDirFile: File, logNames: List<String>): Future<*>? {
        // logNames is non-empty here because the caller returns early on an empty list, and
        // first() and last() rely on that. Sorting by start makes the zip name span the lowest
        // start to the highest end: files 1-1000 and 1001-1500 give a name built from 1 and 1500.
        val validLogEntryList = logNames
            .map { SeqLogV2FileEntry(seqLogNameStrategy, File(targetDirFile, it)) }
            .sortedBy { it.start }

        val target = seqLogNameStrategy
            .getZipFileName(validLogEntryList.first().start, validLogEntryList.last().end, null, null)

        // 压缩任务提交
        return threadPool.submit {
            try {
                createCompressedFile(
                    targetDirFile.path,
                    target,
                    validLogEntryList.toTypedArray(),
                    seqLogNameStrategy,
                    CancellableToken.continueToken
                )

                // Source files are deleted only after createCompressedFile returns. A failed
                // delete throws into the catch, so it is reported like a zip failure.
                for (logName in logNames) {
                    val isDeleted = Paths.toFile(targetDirFile, logName).delete()
                    if (!isDeleted) throw IllegalArgumentException("delete $logName failed")
                }
            } catch (e: Throwable) {
                val byException = OlapRuntimeException(
                    "do ${validLogEntryList.toTypedArray().contentToString()} zip to $target failed. ${e.message}",
                    cause = e
                )
                // Errors go to the shared unhandled-error handler under the "SeqLogZip" tag
                // instead of being thrown out of the task.
                UnhandledExceptionEventArgs.onError(this, byException, "SeqLogZip")
            }
        }
    }

    /**
     * 将所有已经被7z压缩日志文件移动到归档文件夹中
     */
    private fun moveArchivedLogFile(targetDirFile: File) {
        // Only the 7z entries known to reader are moved; plain log files are moved by the caller
        // from the directory listing.
        reader.getEntries().filterIsInstance<SeqLog7zEntry>()
            .forEach { entry ->
                val f = entry.file
                FileTools.moveFile(f, File(targetDirFile, f.name))
            }
    }

    /**
     * 获取有内容的日志文件
     */
    private fun getValidLogNameList(): List<String>? {
        // Keeps names from the rootPath listing that start with the prefix and end with either
        // suffix; the result is null if the directory cannot be listed or nothing matches.
        val originLogNameList = rootPath.toFile().list()?.filter { name ->
            (name.endsWith(seqLogNameStrategy.fileSuffix2) || name.endsWith(seqLogNameStrategy.fileSuffix))
                    && name.startsWith(seqLogNameStrategy.prefix)
        }

        if (originLogNameList.isNullOrEmpty()) return null

        // 返回有内容的日志文件名列, 如果 seq1 > seq2 就算没有内容
        return originLogNameList.filter {
            // A new file is named with a start one past its end (start 11, end 10), so start
            // greater than end marks a file with no commands.
            val (seq1, seq2) = seqLogNameStrategy.getStartAndEnd(it)
            seq1 <= seq2
        }
    }

    /**
     * Id of the last command stored in the active file.
     */
    val lastCommandId: Long get() = _logWriter.end

    /**
     * Reuses the last entry as the active writer when it is a V2 file with room left; otherwise
     * starts a new file. It is declared after reader and before the init block and _cacheWriter,
     * which both depend on it.
     */
    private val _logWriter: SeqLogFileWriterEntry = run {
        // 获取一个日志文件写入
        var curWriter: SeqLogFileWriterEntry? = null

        var lastEntry: SeqLogEntry? = null
        val entries = reader.getEntries()
        entries
            .let {
                if (it.isEmpty()) return@let
                var last = it.last()
                lastEntry = last
                last = when {
                    // With fileMaxNumber 1000, a file 1-500 gives 499 % 1000 = 499 < 999 and is
                    // reopened. A file 1-1000 gives 999 and is not reopened, so a new file follows
                    // it.
                    last is SeqLogV2FileEntry && (last.end - last.start) % fileMaxNumber < fileMaxNumber - 1 ->
                        SeqLogFileWriterEntry(rootPath, last.start, last.end, last.file, seqLogNameStrategy)
                            .apply { curWriter = this }

                    // A V1 file with no commands (start > end) is renamed to the current suffix;
                    // any other V1 file stays as is and a new writer is created after it.
                    last is SeqLogV1FileEntry -> {
                        val (start, end) = seqLogNameStrategy.getStartAndEnd(last.file.name)
                        if (start > end) renameOldSeqLogFile(last) else null
                    }

                    else -> null
                } ?: return@let
                // Writes into the array taken from reader and publishes it again, so the replaced
                // entry becomes visible.
                it[it.lastIndex] = last
                lastEntry = last
                reader.resetEntries { entries }
            }

        if (curWriter == null) {
            // With no entries lastId is 0, and the new file covers 1-0, which stays empty until
            // the first write.
            val lastId = lastEntry?.end ?: 0L
            val createFile = Paths.get(rootPath, seqLogNameStrategy.getNewFileName(lastId + 1, lastId))
                .toString()
                .fileSafeConstructor()
            val writer = SeqLogFileWriterEntry(
                rootPath, lastId + 1, lastId,
                createFile, seqLogNameStrategy
            )
            curWriter = writer
            // The new writer is appended last, which getCompressEntries and beforeDealZipThing
            // rely on.
            val newEntries = entries + writer
            reader.resetEntries { newEntries }
        }

        return@run curWriter!!
    }

    init {
        // Queues compression of files already in the log directory plus the archive task; this
        // runs after _logWriter, so the entries are settled.
        addInitZipFileTask(reader.logDir)
        addArchiveFileTask()
    }

    /**
     * Returns the entry unchanged when its name is already current; a failed rename throws and
     * aborts construction.
     */
    private fun renameOldSeqLogFile(entry: SeqLogV1FileEntry): SeqLogEntry {
        val newFileName = seqLogNameStrategy.renameFileName(entry.start, entry.end, entry.startTime, seqLogNameStrategy.fileSuffix)
        val oldFile = entry.file
        if (newFileName == oldFile.name) return entry
        val newFile = Paths.toFile(rootPath, newFileName)
        val result = oldFile.renameTo(newFile)
        if (!result) throw IllegalArgumentException("$oldFile rename to $newFileName failed!")
        return SeqLogV1FileEntry(seqLogNameStrategy, newFile)
    }

    private val _cacheWriter: FaultToleranceCustomer<Any> =
        FaultToleranceCustomer(faultToleranceSize, _logWriter.end + 1, fun(id: Long, cmdData: Any) {
            if (_logWriter.needSplit(fileMaxNumber)) dealZipThing()
            _logWriter.write(id, cmdData)
        })

    fun write(id: Long, commandData: Any) {
        _cacheWriter.deal(id, commandData)
    }

    /**
     * Leaves out the last entry, which is the active writer.
     */
    override fun getCompressEntries(reader: SeqLogDirectoryEntry): Array<SeqLogEntry> {
        val allEntries = reader.getEntries()
        return if (allEntries.isEmpty()) arrayOf()
        else allEntries.copyOfRange(0, allEntries.size - 1)
    }

    override fun allowCompress(fileEntry: SeqLogFileEntry): Boolean {
        return true
    }

    override fun beforeDealZipThing() {
        // An empty active file (end < start) is never split.
        if (_logWriter.end < _logWriter.start) return
        val completedFile = _logWriter.splitFile()
        addToCandidateFileList(completedFile)
        // Example: [a, w] becomes [a, w, w], then the second-last slot is replaced with the
        // completed file, giving [a, done, w].
        reader.resetEntries { old ->
            val entries = old + _logWriter
            entries[entries.size - 2] = completedFile
            entries
        }
    }

    fun flush() {
        _cacheWriter.flush()
        _logWriter.flush()
    }

    /**
     * Flushes pending commands before the final roll check, so a full file is split and queued for
     * compression before the writer closes.
     */
    override fun close() {
        _cacheWriter.flush()
        _logWriter.flush()
        if (this._logWriter.needSplit(fileMaxNumber)) {
            this.dealZipThing()
        }
        _logWriter.close()
        super.close()
    }

    /**
     * Cancels pending work, then waits up to 120 seconds for the zip write lock and releases it at
     * once, so the call returns only after running zip work drains or the wait times out.
     */
    internal fun simulateCrash() {
        _logWriter.simulateCrash()
        _cancelToken.cancel()
        var locked = false
        try {
            locked = this._zipLock.writeLock().tryLock(120, TimeUnit.SECONDS)
        } finally {
            if (locked) this._zipLock.writeLock().unlock()
        }
    }

    internal fun testArchiveLogBeforeDelete(waitZipFinish: Boolean): String? {
        return archiveLogBeforeDelete(waitZipFinish)
    }
}
