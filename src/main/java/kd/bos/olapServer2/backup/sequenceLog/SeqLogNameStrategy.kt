/*
 * Sealed base for the sequence-log naming schemes. Each scheme maps an id range and dates to file
 * names and parses them back. The companion holds the suffix constants and shared helpers that
 * parse dates from a name and decide whether an old file may be removed.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.time.LocalDate

import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.TimeTools

sealed class SeqLogNameStrategy protected constructor(
    val prefix: String,
    val fileSuffix: String,
    val zipSuffix: String,
    val fileSuffix2: String,
    val fileHead: Any?
) {

    abstract fun getNewFileName(start: Long, end: Long): String

    /**
     * When no suffix is given, fileSuffix2 is used.
     */
    abstract fun renameFileName(start: Long, end: Long, startTime: LocalDate?, fileSuffix: String = this.fileSuffix2): String

    internal abstract fun getZipFileName(start: Long, end: Long, startTime: LocalDate?, endTime: LocalDate?): String

    abstract fun getStartAndEnd(fileName: String): Pair<Long, Long>

    abstract fun getStartAndEndTime(fileName: String): Pair<LocalDate?, LocalDate?>

    companion object {

        const val LOG_SUFFIX = ".log"
        const val LOG_SUFFIX2 = ".log2"
        const val LOG_ZIP_SUFFIX = ".logz"
        const val REDO_SUFFIX = ".redo"
        const val REDO_ZIP_SUFFIX = ".redoz"

        fun splitTime(fileName : String, prefix : String) : Pair<LocalDate, LocalDate> {
            try {
                // For a prefix of length 3, the text from index 4 up to the first '_' must split
                // on '-' into exactly two parts, and each part is parsed as a date.
                val s = fileName.substring(startIndex = prefix.length + 1, endIndex = fileName.indexOf("_"))
                val timeArray = s.split("-")
                require(timeArray.size == 2)
                return Pair(parseLocalDate(timeArray[0]), parseLocalDate(timeArray[1]))
            } catch (e: Throwable) {
                throw Res.getRuntimeException(Res.seqLogSettingException_4, fileName)
            }
        }

        fun parseLocalDate(timeStr: String) : LocalDate {
            // Parsing is delegated to TimeSeqLogNameStrategy, so both paths share one date format.
            return TimeSeqLogNameStrategy.parseLocalDate(timeStr)
        }

        fun getRemoveFileFlag(file : File, prefix: String, endTimeBefore: LocalDate) : Boolean {
            // Files without the prefix are never flagged for removal.
            return if (file.name.startsWith(prefix)) {
                try {
                    val attrs: BasicFileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
                    // The last-modified time is used, and it is compared with the instant that
                    // TimeTools gives for endTimeBefore.
                    val creationTime: Instant = attrs.lastModifiedTime().toInstant()
                    creationTime.isBefore(TimeTools.localDateToInstant(endTimeBefore))
                } catch (e: RuntimeException) {
                    // If the attributes cannot be read, the file is kept.
                    false
                } catch (e: IOException) {
                    // An I/O error while reading attributes also keeps the file.
                    false
                }
            } else false
        }
    }
}
