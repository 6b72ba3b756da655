/*
 * Manages a directory of sequence-log files. Finished log files are gathered into a candidate
 * list, and once that list reaches zipFilesCount a background task compresses them into one
 * archive entry, swaps the entries in the reader and deletes the source files. Reads go through
 * the reader under the read lock of _lock, and both deletion paths take its write lock. Each zip
 * task holds _zipLock for reading, and close takes it for writing, so close waits for running zips
 * after cancelling the token. The companion builds readers and name strategies by record class,
 * and also offers one-shot directory reads and old-archive cleanup.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer2.replication.OlapLogger
import kd.bos.olapServer2.storages.LockInstance
import kd.bos.olapServer2.tools.Res

import kotlin.math.max

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onCompletion

/**
 * 抽象的序列化日志batchfile，包含了batchfile的zip等行为（DirectoryReader中仅提供了读取基础能力，不包含写入）
 * @param rootPath 序列化日志contains的root目录
 * @param archiveDir 归档目录，如果不为null则将日志归档至指定目录
 * @param zipFilesCount 当setentry数目为几个时，其将被压缩
 */
abstract class AbstractSeqLogger
internal constructor(
        rootPath: String,
        private val archiveDir: String?,
        protected val zipFilesCount: Int,
        val threadPool: ExecutorService = defaultZipThreadPool,
        internal val seqLogNameStrategy: SeqLogNameStrategy,
        protected val needZip: Boolean = true
) : Closeable {
    // Archives go to archiveDir when it is non-null and non-empty, otherwise to rootPath; for
    // example archiveDir "" gives rootPath.
    private val zipDir: String = if (archiveDir.isNullOrEmpty()) {
        rootPath
    } else {
        archiveDir
    }

    // Not synchronized: addToCandidateFileList appends to it and addZipTask clears it after each
    // submission, so a file lands in at most one batch.
    private val _candidateFileList = mutableListOf<SeqLogFileEntry>()
    protected val candidateFileList: List<SeqLogFileEntry>
        get() = _candidateFileList

    protected val candidateListSize: Int
        get() = _candidateFileList.size

    // Cancelled by close; zipFile checks it before submitting, at task start and after taking the
    // zip read lock, and hands it to compression as a continue token.
    protected val _cancelToken: ICancellable = CancellableToken.createCancellable()

    //zip的lock，如果zip的过程中关闭reader，那么zip的过程会被取消
    protected val _zipLock = ReentrantReadWriteLock()

    //AbstractDirectoryReader内部读写锁
    protected val _lock = ReentrantReadWriteLock()

    internal abstract val reader: SeqDirectoryContainerEntry

    // Runs only when archiveDir is non-null, and passes both locks so archiving can coordinate
    // with zips and reads.
    protected fun addArchiveFileTask() {
        if (archiveDir != null) {
            SeqLogArchiver.archive(archiveDir, reader, _cancelToken, seqLogNameStrategy, _zipLock, _lock)
        }
    }

    // Keeps only file entries that allowCompress accepts, and submits a batch each time the list
    // reaches zipFilesCount; with zipFilesCount 3 and 7 accepted files, two batches of 3 are
    // zipped and 1 file stays in the list.
    protected fun addInitZipFileTask(directoryEntry: SeqLogDirectoryEntry) {
        getCompressEntries(directoryEntry).forEach {
            if (it is SeqLogFileEntry) {
                addToCandidateFileList(it)
                if (_candidateFileList.size >= zipFilesCount) {
                    addZipTask()
                }
            }
        }
    }

    // The archive name spans from the first entry's start and startTime to the last entry's end
    // and endTime, so insertion order must follow log order; on an empty list first() throws
    // NoSuchElementException.
    private fun addZipTask() {
        zipFile(
                zipDir,
                seqLogNameStrategy.getZipFileName(
                        _candidateFileList.first().start,
                        _candidateFileList.last().end,
                        _candidateFileList.first().startTime,
                        _candidateFileList.last().endTime),
                _candidateFileList.toTypedArray(),
                seqLogNameStrategy)
        // Safe to clear here because toTypedArray has already copied the entries for the task.
        _candidateFileList.clear()
    }

    /**
     * 给定一个目录entry，构造所需的所有setentry并返回
     * @param reader 给定的目录entry
     */
    internal abstract fun getCompressEntries(reader: SeqLogDirectoryEntry): Array<SeqLogEntry>

    /**
     * 判断batchfile是否应该被压缩
     */
    internal abstract fun allowCompress(fileEntry: SeqLogFileEntry): Boolean

    /**
     * 添加一个batchfile作为待压缩的备选batchfile
     */
    internal fun addToCandidateFileList(fileEntry: SeqLogFileEntry) {
        // A file entry already in the list fails require with IllegalArgumentException; contains
        // compares with equals.
        if (allowCompress(fileEntry)) {
            require(!_candidateFileList.contains(fileEntry))
            _candidateFileList.add(fileEntry)
        }
    }

    /**
     * 按照fileName的version号来读取日志contains
     */
    suspend fun <T : ISeqLogRecord> read(version: Long, reader: ISeqLogRecordReader<out T>): Flow<T> =
            read(StartVersionFilter(version), reader)

    suspend fun <T : ISeqLogRecord> read(
            ids: Array<Long>,
            reader: ISeqLogRecordReader<out T>
    ): Flow<T> {
        // An empty id array yields a filter that matches nothing, so the flow emits no records.
        val filter: ISeqLogFilter<T> = if (ids.isEmpty()) AlwaysFalseFilter.create() else MoreVersionFilter(ids)
        return read(filter, reader)
    }

    suspend fun <T : ISeqLogRecord> read(
            startTime: LocalDateTime,
            endTime: LocalDateTime,
            reader: ISeqLogRecordReader<out T>
    ): Flow<T> =
            read(StartTimeFilter<T>(startTime) and EndTimeFilter(endTime), reader)


    // The read lock stays held until collection of the returned flow completes (normally, with an
    // error or cancelled); the catch releases it only if building the flow throws.
    internal suspend fun <T> read(filter: ISeqLogFilter<T>, reader: ISeqLogRecordReader<out T>): Flow<T> {
        _lock.readLock().lock()
        try {
            return this.reader.read(filter, reader).onCompletion {
                _lock.readLock().unlock()
            }
        } catch (ex: Throwable) {
            _lock.readLock().unlock()
            throw ex
        }
    }

    // On success, the release of the read lock is handed to needCloseThings, so the caller must
    // close it to free the lock.
    internal fun <T> readAsSequence(filter: ISeqLogFilter<T>,
                                    reader: ISeqLogRecordReader<out T>,
                                    needCloseThings: NeedCloseThings,
                                    isPositive: Boolean = true): Sequence<T> {
        _lock.readLock().lock()
        try {
            return this.reader.readAsSequence(filter, reader, needCloseThings, isPositive).also {
                //如果生成对象的时候没有报错，则加入需要被关闭的资源中，将read锁的关闭操作也委托到needCloseThings中
                needCloseThings.add(LockInstance(_lock.readLock()))
            }
        } catch (ex: Throwable) {
            _lock.readLock().unlock()
            throw ex
        }
    }

    // First rebuilds the reader's entries without the matching ones, sorted by start, then deletes
    // the matched files under the write lock.
    fun deleteIf(filter: (SeqLogEntry) -> Boolean) {
        val deleteFiles = ArrayList<SeqLogEntry>()
        this.reader.resetEntries { oldEntries ->
            ArrayList<SeqLogEntry>(oldEntries.size).also { newEntries ->
                deleteFiles.clear()
                oldEntries.forEach {
                    if (!filter(it)) {
                        newEntries.add(it)
                    } else {
                        deleteFiles += it
                    }
                }
                newEntries.sortBy {
                    it.start
                }
            }.toTypedArray()
        }
        //先释放当前线程持有的读锁，再获取写锁，结束后恢复读锁
        val readWriteLock = this._lock
        val readLock = readWriteLock.readLock()
        // A ReentrantReadWriteLock cannot upgrade a read hold to a write lock, so this thread's
        // read holds are dropped first; if it already holds the write lock, r is 0 and nothing is
        // dropped. With two read holds, r=2: unlock twice, lock write, delete, relock read twice.
        val r = if (readWriteLock.writeHoldCount == 0) {
            readWriteLock.readHoldCount
        } else {
            0
        }
        repeat(r) {
            readLock.unlock()
        }
        val writeLock = readWriteLock.writeLock()
        writeLock.lock()
        try {
            deleteFiles.forEach { it.delete() }
        } finally {
            // Read holds are restored before the write lock is released (a downgrade), so no other
            // writer slips in between.
            repeat(r) {
                readLock.lock()
            }

            writeLock.unlock()
        }
    }

    // Runs the subclass hook first, so it can add candidates before the threshold is checked.
    protected fun dealZipThing() {
        beforeDealZipThing()
        if (_candidateFileList.size >= zipFilesCount) {
            addZipTask()
        }
    }

    abstract fun beforeDealZipThing()

    // Called by the zip task after compression succeeds and before the source files are deleted.
    internal abstract fun updateEntries(srcEntries: Array<SeqLogFileEntry>, addEntry: SeqLog7zEntry)

    // Submits nothing once cancelled; otherwise the task compresses, updates the entries, then
    // deletes the sources under the write lock using the same read-hold release as deleteIf.
    private fun zipFile(
            rootPath: String,
            target: String,
            source: Array<SeqLogFileEntry>,
            strategy: SeqLogNameStrategy) {
        if (!_cancelToken.isCancel) {
            threadPool.submit {
                if (_cancelToken.isCancel) {
                    return@submit
                }
                val zipReadLock = _zipLock.readLock()
                try {
                    zipReadLock.lock()
                    if (_cancelToken.isCancel) {
                        return@submit
                    }
                    // Compression gets the cancel token as a continue token so close can stop it
                    // mid-way.
                    val addEntry = createCompressedFile(rootPath, target, source, strategy,
                            CancellableToken.run { _cancelToken.toContinueToken() })
                    updateEntries(source, addEntry)

                    val readWriteLock = _lock
                    val readLock = readWriteLock.readLock()
                    val r = if (readWriteLock.writeHoldCount == 0) {
                        readWriteLock.readHoldCount
                    } else {
                        0
                    }
                    repeat(r) {
                        readLock.unlock()
                    }
                    val writeLock = readWriteLock.writeLock()
                    writeLock.lock()
                    try {
                        source.forEach {
                            // A failed delete logs a warning, then require throws
                            // IllegalArgumentException; the Throwable handler reports it, and the
                            // remaining sources in the loop are not deleted.
                            val isDeleted = it.file.delete()
                            if (!isDeleted) {
                                OlapLogger.warn("delete '${it.file.name}' failed")
                            }
                            require(isDeleted) {
                                "delete ${it.file} failed"
                            }
                        }
                        return@submit
                    } finally {
                        repeat(r) {
                            readLock.lock()
                        }

                        writeLock.unlock()
                    }
                } catch (e: CancellationException) {
                    return@submit
                } catch (e: Throwable) {
                    UnhandledExceptionEventArgs.onError(
                            this,
                            OlapRuntimeException(
                                    "do ${source.contentToString()} zip to $target failed. ${e.message}",
                                    innerException = e),
                            "SeqLogZip")
                    return@submit
                } finally {
                    // Releasing the zip read lock here lets close obtain the write lock once no
                    // task is running.
                    zipReadLock.unlock()
                }
            }
        }
    }

    // After cancelling, it waits up to 120 seconds for the zip write lock, which is granted only
    // when no task holds the read lock, then releases it at once; it returns whether or not the
    // lock was obtained, and it does not shut down the thread pool.
    override fun close() {
        _cancelToken.cancel()
        var locked = false
        try {
            locked = _zipLock.writeLock().tryLock(120, TimeUnit.SECONDS)
        } finally {
            if (locked) {
                _zipLock.writeLock().unlock()
            }
        }
    }

    companion object {
        /**
         * Core and maximum size are max(4, availableProcessors / 8): 64 processors give 8, 16 give
         * 4. The unbounded queue never rejects a task for capacity, and idle core threads exit
         * after 1000 ms; replacing this var affects only loggers built afterwards.
         */
        var defaultZipThreadPool: ExecutorService = ThreadPoolExecutor(
                max(4, availableProcessors / 8),
                max(4, availableProcessors / 8),
                1000L,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue<Runnable>(),
                DefaultThreadFactory("SeqLogZipThread-", 1)).apply {
            allowCoreThreadTimeOut(true)
        }

        /**
         * Reads a directory through a fresh container entry and takes no lock from any logger
         * instance.
         */
        suspend fun <T : ISeqLogRecord> readDirectoryFlow(
                strategy: SeqLogNameStrategy,
                rootPath: String,
                archiveDir: String?,
                ids: Array<Long>,
                reader: ISeqLogRecordReader<out T>):
                Flow<T> {
            val directoryReader = SeqLogDirectoryContainerEntry(strategy, rootPath, archiveDir)
            return directoryReader.read(
                    if (ids.isEmpty()) AlwaysFalseFilter.create<T>() else MoreVersionFilter(ids), reader)
        }

        suspend fun <T : ISeqLogRecord> readDirectoryFlow(
                strategy: SeqLogNameStrategy,
                rootPath: String,
                archiveDir: String?,
                startTime: LocalDateTime?,
                endTime: LocalDateTime?,
                startVersion: Long?,
                endVersion: Long?,
                reader: ISeqLogRecordReader<out T>):
                Flow<T> {
            val directoryReader = SeqLogDirectoryContainerEntry(strategy, rootPath, archiveDir)
            // Each non-null bound is combined into the filter with the nullable and; for example,
            // startTime plus endVersion gives the two filters combined. With no bounds at all,
            // every record passes.
            var filter: ISeqLogFilter<T>? = null
            if (startTime != null) {
                filter = filter and StartTimeFilter<T>(startTime)
            }
            if (endTime != null) {
                filter = filter and EndTimeFilter<T>(endTime)
            }
            if (startVersion != null) {
                filter = filter and StartVersionFilter<T>(startVersion)
            }
            if (endVersion != null) {
                filter = filter and EndVersionFilter<T>(endVersion)
            }
            if (filter == null) {
                filter = AlwaysTrueFilter.create<T>()
            }
            return directoryReader.read(filter, reader)
        }

        /**
         * Matches the exact class only, so a subclass of a listed record type is rejected as not
         * supported; the casts are unchecked.
         */
        fun <T : ISeqLogRecord> createReader(recordType: Class<T>): ISeqLogRecordReader<T> {
            return when (recordType) {
                ProfileCmdData::class.java -> {
                    CubeProfileReaders.createCmdReader() as ISeqLogRecordReader<T>
                }
                ProfileLogData::class.java -> {
                    CubeProfileReaders.createMpsReader() as ISeqLogRecordReader<T>
                }
                CommandLogRecord::class.java -> {
                    CubeCommandLogReader.createReader() as ISeqLogRecordReader<T>
                }
                else -> throw Res.getNotSupportedException(Res.seqLogRecordReaderException_1, recordType)
            }
        }

        /**
         * All three types use the same ".log", ".logz" and ".log2" extensions; the profile types
         * use a time-based strategy, command logs the default one, and each builds its header from
         * its own field list.
         */
        fun <T : ISeqLogRecord> createStrategy(recordType: Class<T>, prefix: String): SeqLogNameStrategy {
            return when (recordType) {
                ProfileCmdData::class.java -> {
                    TimeSeqLogNameStrategy(
                            prefix,
                            ".log",
                            ".logz",
                            ".log2",
                            SeqLogField.toHead(ProfileLogCmdV2Fields.all))
                }
                ProfileLogData::class.java -> {
                    TimeSeqLogNameStrategy(
                            prefix,
                            ".log",
                            ".logz",
                            ".log2",
                            SeqLogField.toHead(CubeProfileReaders.profileLogMpsV2Fields))
                }
                CommandLogRecord::class.java -> {
                    DefaultSeqLogNameStrategy(
                            prefix,
                            ".log",
                            ".logz",
                            ".log2",
                            SeqLogField.toHead(CubeCommandLogReader.commandLogV2Fields))
                }
                else -> throw Res.getNotSupportedException(Res.seqLogStrategyException_1, recordType)
            }
        }

        /**
         * Compresses the source files into target under rootPath and wraps the result as an
         * archive entry using the given strategy.
         */
        internal fun createCompressedFile(
                rootPath: String,
                target: String,
                source: Array<SeqLogFileEntry>,
                strategy: SeqLogNameStrategy,
                token: IContinueToken): SeqLog7zEntry {
            return AbstractCompression.getCompression().compress(
                    rootPath, target, source.map { it.file }.toTypedArray(), token).run {
                SeqLog7zEntry(strategy, this)
            }
        }

        /**
         * Deletes only archive entries that TimeSeqLogNameStrategy flags from the file name and
         * prefix; plain log file entries are always kept.
         */
        fun AbstractSeqLogger.clearOldLogByName(endTimeBefore: LocalDate) {
            deleteIf {
                when (it) {
                    is SeqLog7zEntry -> {
                        TimeSeqLogNameStrategy.getRemoveFileFlag(
                                it.file.name, seqLogNameStrategy.prefix, endTimeBefore)
                    }
                    else -> false
                }
            }
        }

        /**
         * Same rule as clearOldLogByName, but SeqLogNameStrategy decides from the file itself
         * rather than from its name.
         */
        fun AbstractSeqLogger.clearOldLog(endTimeBefore: LocalDate) {
            deleteIf {
                it is SeqLog7zEntry && SeqLogNameStrategy.getRemoveFileFlag(
                        it.file, seqLogNameStrategy.prefix, endTimeBefore)
            }
        }
    }
}
