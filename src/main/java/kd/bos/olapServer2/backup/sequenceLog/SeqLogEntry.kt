/*
 * Models one sequence-log entry whose version range and date range are parsed from its name when
 * the object is constructed. Subclasses supply the actual reading, either as a coroutine Flow or
 * as a lazy Sequence, and decide whether the entry exists or can be deleted. The companion helpers
 * turn an InputStream into records through an ISeqLogRecordReader, keeping only those the
 * ISeqLogFilter accepts.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream
import java.time.LocalDate

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

import kotlin.io.NoSuchFileException

/**
 * @title Description Log entry
 */
abstract class SeqLogEntry(protected val strategy: SeqLogNameStrategy, name: String?) {
    val name = name;
    private val _start: Long
    private val _end: Long
    private val _startTime: LocalDate?
    private val _endTime: LocalDate?
    open val start: Long get() = _start
    open val end: Long get() = _end
    open val startTime: LocalDate? get() = _startTime
    open val endTime: LocalDate? get() = _endTime
    abstract suspend fun <T> read(entryFilter: ISeqLogFilter<in T>, reader: ISeqLogRecordReader<out T>): Flow<T>
    abstract fun <T> readAsSequence(entryFilter: ISeqLogFilter<in T>, reader: ISeqLogRecordReader<out T>, needCloseThings: NeedCloseThings, isPositive: Boolean = true): Sequence<T>
    abstract fun exists(): Boolean
    /**
     * Unless a subclass overrides it, deletion always fails with NotSupportedException.
     */
    open fun delete() {
        throw NotSupportedException("Delete not supported.")
    }

    companion object {
        internal fun <T> InputStream.toRecords(
            fileName: String, entryFilter: ISeqLogFilter<in T>, reader: ISeqLogRecordReader<out T>
        ): Flow<T> {
            // The reader parses this stream into records, and only those that
            // entryFilter.matchRecord accepts are passed on; as a cold Flow, nothing is read until
            // it is collected.
            return reader.getRecords(fileName, this).filter { entryFilter.matchRecord(it) }
        }

        internal fun <T> InputStream.toRecordsAsSequence(
            fileName: String, entryFilter: ISeqLogFilter<in T>, reader: ISeqLogRecordReader<out T>
        ): Sequence<T> {
            // The filter is lazy, so records are parsed and tested one at a time as the caller
            // iterates.
            return reader.getRecordsAsSequence(fileName, this)
            .filter{entryFilter.matchRecord(it)}
        }

        // The returned sequence fails with NoSuchFileException as soon as it is iterated
        fun <T> createThrowingEmptySequence(path : String, reason: String = ""): Sequence<T> {
            // For example, reason "disk" gives the message "disk, get sequence error".
            val msg = "$reason, get sequence error"
            val file = Paths.toFile(path)
            return Sequence {
                object: Iterator<T>{
                    override fun next(): T = throw NoSuchFileException(file,null,msg)
                    override fun hasNext(): Boolean = throw NoSuchFileException(file,null,msg)
                }
            }
        }
    }

    /**
     * A null name gives a zero version range and null dates, so callers must not assume parsed
     * values exist.
     */
    init {
        if (name == null) {
            _start = 0
            _end = 0
            _startTime = null
            _endTime = null
        } else
            {
                // The strategy returns pairs, with the start in first and the end in second.
                val versions = strategy.getStartAndEnd(name)
                _start = versions.first
                _end = versions.second
                val times = strategy.getStartAndEndTime(name)
                _startTime = times.first
                _endTime = times.second
            }
    }
}
