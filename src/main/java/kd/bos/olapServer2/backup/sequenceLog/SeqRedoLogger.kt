/*
 * Keeps an in-memory index of redo log entries, sorted by start LSN, and feeds finished redo files
 * into the compression list kept by AbstractSeqLogger. addFile rejects files whose name is already
 * listed, warns when LSNs are not continuous, queues the file, and rebuilds the index. Once the
 * queue reaches zipFilesCount, dealZipThing starts compression, and updateEntries later swaps the
 * source entries for the compressed entry. Only .redo files newer than the last .redoz, and only
 * files of exactly redoFileSize bytes, are chosen for compression.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.util.concurrent.ExecutorService

import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.OlapLogger

/**
 * sequence 重做日志记录器
 */
class SeqRedoLogger(
    val redoPath: String,
    val archivePath: String?,
    zipFilesCount: Int = 16,
    seqLogNameStrategy: SeqLogNameStrategy,
    threadPool: ExecutorService = AbstractSeqLogger.defaultZipThreadPool,
    needZip: Boolean = true

) : AbstractSeqLogger(
    rootPath = redoPath,
    archiveDir = archivePath,
    zipFilesCount = zipFilesCount,
    seqLogNameStrategy = seqLogNameStrategy,
    threadPool = threadPool,
    needZip = needZip
) {

    /**
     * 内存中维持一份索引列表，提高查询效率
     */
    override val reader = SeqRedoDirectoryContainerEntry(seqLogNameStrategy, redoPath, archivePath)

    init {
        // At construction, when zipping is enabled, existing files are queued for compression from
        // the archive directory if one is configured, otherwise from the redo directory.
        if (needZip) {
            reader.let {
                val zipedEntry: SeqLogDirectoryEntry? = if (archivePath.isNullOrEmpty()) {
                    it.logDir
                } else {
                    it.archiveLogDir
                }
                zipedEntry?.let { e -> this.addInitZipFileTask(e) }
            }
        }
    }

    /**
     * Reads the index on every access, so callers always see the state left by the latest
     * resetEntries.
     */
    val entries: Array<SeqLogEntry>
        get() = reader.getEntries()

    /**
     * 将生成的redo文件加入压缩列表，并且重置entries索引
     * @param file 待加入的文件
     */
    fun addFile(file: File) {
        // 防止重复添加同一个redo日志文件
        if (this.candidateFileList.any { it.name == file.name }) {
            OlapLogger.warn("The redo file(${file.name}) is already in the compression list. Do not add it again. The current compression list is：${this.candidateFileList.map { it.name }}")
            return
        }

        // 校验新增文件与压缩列表中最后一个文件的 LSN 是否连续，不连续时仅记录警告
        if (this.candidateListSize > 0) {
            val lastRedoFile = this.candidateFileList.last()
            val lastRedoLsn = LSNUtil.getLsnByFileName(lastRedoFile.file.nameWithoutExtension, 0L)
            val curRedoLsn = LSNUtil.getLsnByFileName(file.nameWithoutExtension, 0L)
            val nextRedoLsn = LSNUtil.nextFileLSN(lastRedoLsn)

            if (nextRedoLsn != curRedoLsn) {
                OlapLogger.warn(
                    "The added redo files are out of order. The currently added redo file is '${file.name}', " +
                            "and the current compression list is: ${this.candidateFileList.map { it.name }}"
                )
            }
        }

        // Queuing the file comes before resetEntryAndZip, because that method compares the queue
        // size against zipFilesCount.
        val fileEntry = SeqLogV2FileEntry(seqLogNameStrategy, file)
        this.addToCandidateFileList((fileEntry))
        this.resetEntryAndZip(fileEntry)
    }

    /**
     * 更新redoFile的最新lsn
     * @param latestLsn 最新的lsn
     */
    fun updateRedoFileLsn(latestLsn: Long) {
        this.reader.latestRedoFileLsn = LSNUtil.fileLSN(latestLsn)
    }

    /**
     * 更新 entries，移除 srcEntries 中对应的文件 entry，并加入压缩后的 entry
     */
    override fun updateEntries(srcEntries: Array<SeqLogFileEntry>, addEntry: SeqLog7zEntry) {
        // Source entries are matched by name, so all entries sharing a source name are dropped
        // before the compressed entry is added.
        val entriesSet = srcEntries.asSequence().map { it.name }.toSet()
        this.reader.resetEntries { oldEntries ->
            // 重置 entries
            val newEntries =
                oldEntries.asSequence().filter { entry -> !entriesSet.contains(entry.name) }.toMutableList()
            newEntries.add(addEntry)
            // 按起始lsn排序
            newEntries.sortBy { e -> e.start }
            newEntries.toTypedArray()
        }
    }

    /**
     * Drops the named entry and every entry before it. For example, with [a,b,c,d] and "b", index
     * 1 leaves [c,d]. An unknown name leaves the index unchanged.
     */
    fun deleteFileEntry(filename: String) {
        this.reader.resetEntries { oldEntries ->
            val i = oldEntries.indexOfFirst { it.name == filename }
            if (i == -1) {
                return@resetEntries oldEntries
            }

            // 由于在这里加写锁，因此提前释放掉之前持有的读锁，否则会发生死锁
            val readLockFilterFunctionWriteLock = this._lock.readLock()
            val writeLockFilterFunctionWriteLock = this._lock.writeLock()
            // 未持有写锁时，记录当前线程持有的读锁次数，以便之后重新加回
            val readLockticed = if (this._lock.writeHoldCount == 0) {
                this._lock.readHoldCount
            } else {
                0
            }
            // 释放之前持有的所有读锁
            repeat(readLockticed) {
                readLockFilterFunctionWriteLock.unlock()
            }
            // 加写锁
            writeLockFilterFunctionWriteLock.lock()
            try {
                // 移除该文件及其之前的 entries
                val tmpEntries = oldEntries.copyOfRange(i + 1, oldEntries.size)
                tmpEntries
            } finally {
                // 重新加回之前持有的读锁
                repeat(readLockticed) {
                    readLockFilterFunctionWriteLock.lock()
                }
                // 释放写锁
                writeLockFilterFunctionWriteLock.unlock()
            }
        }
    }


    /**
     * 添加新的文件信息并更新entries
     * @param fileEntry 重做日志文件Entry
     */
    private fun resetEntryAndZip(fileEntry: SeqLogV2FileEntry) {
        // Any older entry with the same name is replaced, so re-adding a file never duplicates it
        // in the index.
        this.reader.resetEntries { oldEntries ->
            val newEntries =
                oldEntries.asSequence().filter { entry -> entry.name != fileEntry.name }.toMutableList()
            newEntries.add(fileEntry)
            // 按起始lsn排序
            newEntries.sortBy { e -> e.start }
            newEntries.toTypedArray()
        }

        // 待压缩文件数达到 zipFilesCount 时执行压缩任务
        if (this.candidateListSize >= this.zipFilesCount) {
            OlapLogger.warn("Ready to compress, the current compression list is: ${this.candidateFileList.map { it.name }}")
            this.dealZipThing()
            OlapLogger.warn("The compression task has been put into the thread pool, and the current compression list is: ${this.candidateFileList.map { it.name }}")
        }
    }

    fun freshEntries() {
        return this.reader.freshEntries()
    }

    override fun getCompressEntries(reader: SeqLogDirectoryEntry): Array<SeqLogEntry> {
        val entries = reader.getEntries()
        // If the last .redoz entry ends at LSN 100, a .redo entry starting at 100 is excluded and
        // only starts above 100 are returned. With no .redoz entries, every .redo entry is
        // returned.
        val arrayZipEntries = entries.filter { it.name != null && it.name!!.endsWith(".redoz") }.sortedBy { it.start }
        val arrayRedoEntries = entries.filter { it.name != null && it.name!!.endsWith(".redo") }
        if (arrayZipEntries.isEmpty()) {
            return arrayRedoEntries.toTypedArray()
        }
        // 取最后一个 entry
        val maxZipedEntryLSN = arrayZipEntries.last().end
        // 返回结果
        return arrayRedoEntries.filter { it.start > maxZipedEntryLSN }.toTypedArray()
    }

    // 只压缩大小为 redoFileSize（默认 16 M）的重做日志文件
    override fun allowCompress(fileEntry: SeqLogFileEntry): Boolean {
        return this.needZip && check16M(fileEntry.file)
    }

    /**
     * Compares the file length exactly, so a partly written redo file is not compressed.
     */
    private fun check16M(file: File): Boolean {
        return file.length() == redoFileSize
    }

    override fun beforeDealZipThing() {}

    companion object {
        /**
         * 16 × 1024 × 1024 = 16,777,216 bytes. As a mutable companion value it is shared by all
         * instances, so changing it affects allowCompress for every logger.
         */
        var redoFileSize = 16 * 1024 * 1024L
    }
}
