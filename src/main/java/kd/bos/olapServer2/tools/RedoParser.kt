/*
 * Dumps redo log records in an LSN range to a text file. SeqRedoLogger opens the redo directory,
 * and RedoMergedRecordCombineReader, bounded by a SlaveLSNContext built from startLSN and endLSN,
 * yields each record with its start page. Every record is written with a head of page LSN, version
 * and formatted timestamp. The nested use blocks close the writer, reader and logger in reverse
 * order of opening, even on failure.
 */
package kd.bos.olapServer2.tools

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Locale

import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogNameStrategy
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.replication.RedoMergedRecordCombineReader
import kd.bos.olapServer2.replication.SlaveLSNContext

class RedoParser(private val startLSN: Long, private val endLSN: Long, private val redoPath: String, private val parseFilePath: String) {
    fun parse() {
        val slaveLSNContext = SlaveLSNContext(startLSN, endLSN, -1)
        val parseFile = fileSafeConstructor(parseFilePath)
        // Fails before any redo file is opened if the target path is a directory.
        if (parseFile.isDirectory)
            throw RuntimeException("$parseFilePath is a directory, but required a file.")

        // The name strategy is given the two redo file extensions, and zipping is turned off.
        SeqRedoLogger(redoPath, null, 16, SeqRedoLogNameStrategy(".redo", ".redoz"), needZip = false).use { redoLogger ->
            RedoMergedRecordCombineReader(redoLogger, slaveLSNContext).use { redoReader ->
                BufferedWriter(OutputStreamWriter(parseFile.safeOutputStream())).use { writer ->
                    redoReader.use {
                        // next must return true before current is read, and the loop stops when
                        // the range is used up.
                        while (redoReader.next()) {
                            val recordWithPage = it.current
                            val page = recordWithPage.startPage
                            val record = recordWithPage.record
                            val lsn = page.pageLSN
                            val version = page.version
                            // Gives a 24-hour year-month-day hours:minutes:seconds string for the
                            // page timestamp.
                            var sdf = SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE)
                            sdf.applyPattern("yyyy-MM-dd HH:mm:ss")
                            val timestamp = sdf.format(page.timestamp)

                            // Head shape: the LSN, version and timestamp inside brackets,
                            // separated by spaces, followed by one space.
                            val lineHead = "[$lsn $version $timestamp] "
                            writer.append(lineHead + record)
                        }
                    }
                }
            }
        }
    }
}
