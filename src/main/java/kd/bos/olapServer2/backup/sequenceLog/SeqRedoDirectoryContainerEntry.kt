/*
 * Tracks redo log files in a redo directory and an optional incremental directory as one ordered
 * list of sequence-log entries, and adds newer redo files to that list as they appear. On
 * construction it reads the redo directory's LSN range and stores the newest redo file LSN.
 * getEntriesCore builds the full list, preferring incremental entries and adding only redo files
 * that start after them. getEntries then appends the files between the last known entry and
 * latestRedoFileLsn. The two sides share only latestRedoFileLsn, which other code updates through
 * its internal setter.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.replication.LSNUtil

/**
 * redo日志扫描目录，并且对外递增的通知新redo日志(*.redo)
 *
 * @param strategy redo日志命名策略
 * @param redoPath redo日志目录
 * @param incrementPath 增量日志目录(这个可以不存在)
 */
internal class SeqRedoDirectoryContainerEntry(strategy: SeqLogNameStrategy, private val redoPath: File, incrementPath: File?) :
    SeqDirectoryContainerEntry(strategy, redoPath, incrementPath) {
    /**
     * 最新的redo日志LSN起始位置
     */
    @Volatile
    internal var latestRedoFileLsn: Long = 0

    init {
        //初始时重新读取latestRedoLsn
        val low = LSNUtil.getLsnRangeByFolderPath(redoPath.absolutePath)
        // A first value of -1 means the folder gave no LSN range, so the latest LSN starts at 0;
        // otherwise last is treated as one past the end, so last - 1 gives the newest file.
        latestRedoFileLsn = if (low.first == -1L) 0 else LSNUtil.fileLSN(low.last - 1)
    }

    /**
     * 保持一个扩展构造函数
     */
    constructor(strategy: SeqLogNameStrategy, rootPath: String, incrementPath: String?) : this(
        strategy,
        rootPath.fileSafeConstructor(),
        incrementPath?.fileSafeConstructor()
    )

    override fun getEntries(): Array<SeqLogEntry> {
        // Keeps the current entries and appends any newer files, so existing entries are never
        // rebuilt here; with no entries the scan starts from fileLSN(0).
        this.resetEntries { oldValue ->
            val max = oldValue.lastOrNull()
            val curLsn = LSNUtil.fileLSN(max?.end ?: 0)
            //判断latestRedoLSN
            val incrementEntries = getIncrementEntries(curLsn)
            oldValue + incrementEntries
        }
        return super.getEntries()
    }

    /**
     * Steps one file LSN at a time from curLsn until it reaches latestRedoFileLsn. Files missing
     * on disk are skipped but do not stop the scan, so later files can still be added.
     */
    private fun getIncrementEntries(curLsn: Long): Array<SeqLogEntry> {
        var lsn = curLsn
        val incrementEntries = ArrayList<SeqLogEntry>()
        while (latestRedoFileLsn > lsn) {
            lsn = LSNUtil.nextFileLSN(lsn)
            val filename = LSNUtil.getFileName(lsn, false)
            val file: File = Paths.toFile(redoPath.absolutePath, filename)
            if (file.exists()) {
                val fileEntry = SeqLogV2FileEntry(strategy, file)
                incrementEntries.add(fileEntry)
            }
        }
        return incrementEntries.toTypedArray<SeqLogEntry>()
    }


    /**
     * With no redo files on disk, a single initial entry is created so the list always has at
     * least one redo entry.
     */
    override fun getEntriesCore(): Array<SeqLogEntry> {
        //初始redo日志一定存在
        var redoEntries = logDir.getEntriesCore()
        if (redoEntries.isEmpty()) {
            redoEntries = initEntries()
        }
        val backupLogDir = archiveLogDir ?: return redoEntries
        val incrementEntries = backupLogDir.getEntriesCore().resortEntries()
        //增量日志不存在
        if (incrementEntries.isEmpty()) {
            return redoEntries
        }
        //增量日志结束的lsn
        val incrementEndLSN = incrementEntries.last().end
        // An end of -1 on the last incremental entry makes the code fall back to the redo entries
        // alone.
        if (incrementEndLSN == -1L) {
            return redoEntries
        }
        val entries = ArrayList<SeqLogEntry>()
        entries.addAll(incrementEntries)
        //确保增量日志已经结束,且两个比较时一定要注意相同的LSN类型
        for (entry in redoEntries) {
            // Only redo files starting after the incremental end are added, so replayed ranges do
            // not overlap.
            if (entry.start > incrementEndLSN) {
                entries.add(entry)
            }
        }
        // distinctBy keeps the first entry for each name, and incremental entries were added
        // first, so they win over redo entries with the same name.
        return entries
            .distinctBy {
                it.name
            }
            .sortedBy {
                it.start
            }
            .toTypedArray()
    }

    /**
     * Keeps only names ending in .redo or .redoz and drops all others. With no .redoz entries, the
     * .redo entries come back in their original order, not sorted.
     */
    private fun Array<SeqLogEntry>.resortEntries(): Array<SeqLogEntry> {
        if (isEmpty()) return this
        val redoEntries = filter {
            it.name?.endsWith(".redo") ?: false
        }
        val redozEntries = filter {
            it.name?.endsWith(".redoz") ?: false
        }.sortedBy {
            it.start
        }
        if (redozEntries.isEmpty()) {
            return redoEntries.toTypedArray()
        }
        // Compressed .redoz entries take priority, and plain .redo entries are kept only if they
        // start after the last one; for example, a .redo file starting at or before that end is
        // dropped.
        val maxRedozLsn = redozEntries.last().end
        val res = redozEntries.toMutableList()
        for (entry in redoEntries) {
            if (entry.start > maxRedozLsn) {
                res.add(entry)
            }
        }
        return res
            .distinctBy {
                it.name
            }.sortedBy {
                it.start
            }.toTypedArray()
    }

    /**
     * 日志被清空之后调用，至少需要有一个redo
     */
    private fun initEntries(): Array<SeqLogEntry> {
        val file = Paths.toFile(redoPath, "00_0000_0000.redo")
        val fileEntry = SeqLogV2FileEntry(strategy, file)
        val entries = ArrayList<SeqLogEntry>()
        entries.add(fileEntry)
        return entries.toTypedArray()
    }

    /**
     * 按照LSN检查文件是否连续
     */

    private fun checkEntries(entries: MutableList<SeqLogEntry>): Array<SeqLogEntry> {
        if (entries.size > 1) {
            entries.sortBy { it.start }
        }
        val result = mutableListOf<SeqLogEntry>()
        var lastLsn = -1L
        for (entry in entries) {
            if (lastLsn == -1L) {
                lastLsn = LSNUtil.fileLSN(entry.end)
                result.add(entry)
                continue
            }
            if (LSNUtil.nextFileLSN(lastLsn) != LSNUtil.fileLSN(entry.end)) result.clear()
            result.add(entry)
            lastLsn = LSNUtil.fileLSN(entry.end)
        }
        return result.toTypedArray()
    }

    /**
     * 在增量文件重放完成后需要仔细的调用一次
     */
    fun freshEntries() {
        // Delegates to clearEntries.
        clearEntries()
    }

}
