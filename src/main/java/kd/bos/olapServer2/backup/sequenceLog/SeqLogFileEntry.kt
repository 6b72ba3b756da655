/*
 * Treats one sequence-log file as an entry whose id range and records come from the file itself.
 * The end id is fixed at construction: when the start taken from the name is greater than the end,
 * the file is scanned backwards for its last parsable id. Records are read lazily, as a Flow or as
 * a Sequence. A missing file found on opening, or a successful delete, clears a flag, so exists()
 * returns false from then on.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.RandomAccessFile

import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.safeInputStream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

abstract class SeqLogFileEntry(
    strategy: SeqLogNameStrategy,
    val file: File
) : SeqLogEntry(strategy, file.name) {

    private var fileExists = true

    override fun exists() = fileExists

    /**
     * Example: if the name gives start 10 and end 9, the file is scanned, and a scan that finds no
     * id falls back to 9.
     */
    override val end: Long = super.end.let { if (super.start > it) getLastId(super.start - 1) else it }

    override suspend fun <T> read(
        entryFilter: ISeqLogFilter<in T>,
        reader: ISeqLogRecordReader<out T>
    ): Flow<T> {
        return if (entryFilter.matchEntry(this) && exists()) {
            flow {
                // The stream opens only when the flow is collected, and use closes it once every
                // record is emitted or emission fails.
                getFileInputStream().use {
                    emitAll(it.toRecords(file.name, entryFilter, reader))
                }
            }
        } else emptyFlow<T>()
    }

    override fun <T> readAsSequence(
        entryFilter: ISeqLogFilter<in T>,
        reader: ISeqLogRecordReader<out T>,
        needCloseThings: NeedCloseThings,
        isPositive: Boolean
    ): Sequence<T> {
        return if (exists()) {
            sequence {
                getFileInputStream().let {
                    // Registering the stream lets the caller close it if the sequence is dropped
                    // before the finally block runs.
                    needCloseThings.add(it)
                    try {
                        yieldAll(it.toRecordsAsSequence(file.name, entryFilter, reader))
                    } finally {
                        it.close()
                        needCloseThings.remove(it)
                    }
                }
            }
        } else {
            createThrowingEmptySequence(file.absolutePath)
        }
    }

    private fun getFileInputStream(): InputStream {
        try {
            return file.safeInputStream()
        } catch (e: FileNotFoundException) {
            // Marks the entry as missing, so later exists() checks skip it, then rethrows.
            fileExists = false
            throw e
        }
    }

    // Scans the file backwards for the last line that yields an id; falls back to the given value.
    fun getLastId(start: Long): Long {
        return RandomAccessFile(fileSafeConstructor(file.path), "r").use {
            var pos = file.length() - 4
            var preByte: Int? = null
            while (pos > 0) {
                it.seek(pos)
                val currentCode = it.read()
                if (currentCode == '\n'.code) {
                    // preByte holds the byte just after this newline, so a line is parsed only
                    // when it starts with a digit, or when this newline is the first byte
                    // examined.
                    if (preByte == null || preByte.toByte() in LogMessage.digits) {
                        val result = parseId(it.readLine())
                        if (result != null) {
                            return result
                        }
                    }
                }
                pos--
                preByte = currentCode
            }
            // Reached only when the loop stepped down to offset zero, so the first line is tried;
            // a file shorter than four bytes starts at a negative position and falls straight to
            // the fallback.
            if (pos == 0L) {
                it.seek(pos)
                val result = parseId(it.readLine())
                if (result != null) {
                    return result
                }
            }
            start
        }
    }

    protected abstract fun parseId(line: String?): Long?

    override fun toString(): String {
        return "[$start,$end]${file.name}"
    }

    override fun delete() {
        // The flag changes only when the deletion succeeds.
        if (file.delete()) {
            fileExists = false
        }
    }

}
