/*
 * Holds the sequence log file that is currently being appended to. Construction renames the
 * existing file to its writing-form name and opens a writer on it. write appends commands and
 * raises the end id. splitFile closes and renames the finished file under its final range, then
 * opens a fresh file that starts after it. close performs the same final rename. Because the file
 * name is derived from _start, _end and the start time through the strategy, those fields, _file
 * and _writer are shared state that must change together.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.time.LocalDate

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeInputStream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

import kotlin.io.use
import kotlin.math.max

internal class SeqLogFileWriterEntry(private val logDirectory: String, private var _start: Long, private var _end: Long, private var _file: File, strategy: SeqLogNameStrategy)
    : SeqLogEntry(strategy, null), Closeable {

    private var _startTime : LocalDate?
    private var _writer : SeqLogFileWriter

    init {
        // This must run before renameForWriting, because that method reads startTime, which
        // returns _startTime.
        _startTime = strategy.getStartAndEndTime(_file.name).first
        // The rename happens before the writer is created, so the writer opens the file under its
        // new name.
        renameForWriting()
        _writer = SeqLogFileWriter(_file, strategy.fileHead)
    }

    override val start: Long get() = _start

    override val end: Long get() = _end

    override val startTime: LocalDate?
        get() = _startTime

    /**
     * The file is still being written, so its end time is reported as today.
     */
    override val endTime: LocalDate?
        get() = LocalDate.now()

    fun write(id: Long, command: Any) {
        require(id > 0L){
            "id($id) must >= 0"
        }
        _writer.write(command)
        // max keeps _end from moving backwards if a smaller id arrives after a larger one.
        _end = max(_end, id)
    }

    fun needSplit(fileMaxNumber: Long) : Boolean {
        // With fileMaxNumber 1000, an end of 999 or 1999 gives 999 == 999, so a split is due when
        // end is the last id of a block of fileMaxNumber ids.
        return end % fileMaxNumber == fileMaxNumber - 1
    }

    override suspend fun <T> read(entryFilter: ISeqLogFilter<in T>, reader: ISeqLogRecordReader<out T>): Flow<T> {
        if (!entryFilter.matchEntry(this))
            return emptyFlow()
        // The flow is cold, so the file is opened only when it is collected, and use closes it
        // once collection finishes or fails.
        return flow {
            _file.safeInputStream()
                .use { inputStream ->
                    inputStream.toRecords(_file.name, entryFilter, reader)
                        .collect {
                            this.emit(it)
                        }
                }
        }
    }

    override fun <T> readAsSequence(entryFilter: ISeqLogFilter<in T>, reader: ISeqLogRecordReader<out T>, needCloseThings: NeedCloseThings, isPositive: Boolean): Sequence<T> {
        throw NotSupportedException("not support: SeqLogFileWriterEntry.readAsSequence")
    }

    override fun exists(): Boolean {
        return true
    }

    fun splitFile() : SeqLogFileEntry{
        this.flush()
        val completedFileName = renameForWritten()
        // For example, an end of 999 gives a new start of 1000, while _end stays 999, so the new
        // range starts out empty.
        this._start = this._end + 1
        this._startTime = LocalDate.now()
        this._file = Paths.toFile(logDirectory, strategy.getNewFileName(this._start, this._end))
        this._writer = SeqLogFileWriter(this._file, strategy.fileHead)
        // The returned entry points to the completed file under its renamed name, not to the new
        // file being written.
        return SeqLogV2FileEntry(this.strategy, Paths.toFile(logDirectory, completedFileName))
    }

    private fun renameForWriting() {
        // The name is built with end = start - 1, the same empty range that splitFile uses for a
        // fresh file; the file is renamed only if that name differs from the current one.
        val newFileName = strategy.renameFileName(_start, _start - 1, startTime)
        if (newFileName != _file.name) {
            val newFile = Paths.toFile(logDirectory, newFileName)
            require(_file.renameTo(newFile)) { "$_file rename to $newFileName failed!" }
            _file = newFile
        }
    }

    private fun renameForWritten(): String {
        // The writer is closed before the rename, so the file is no longer held open when it is
        // moved.
        _writer.close()
        val newFileName = strategy.renameFileName(_start, _end, startTime)
        if (newFileName != _file.name) {
            val newFile = Paths.toFile(logDirectory, newFileName)
            require(_file.renameTo(newFile)) { "$_file rename to $newFileName failed!" }
            _file = newFile
        }
        return newFileName
    }

    fun flush() {
        _writer.flush()
    }

    override fun close() {
        renameForWritten()
    }

    /**
     * This closes the writer without the final rename, so the file keeps its writing-form name.
     */
    internal fun simulateCrash() {
        _writer.close()
    }
}
