/*
 * Builds and parses sequence-log file names of the form prefix-startDate-endDate_start_end plus a
 * suffix, with dates written as yyyyMMdd. New files get today's date on both sides. Renames keep
 * the given start date and stamp today as the end, and zip names take both dates from the caller.
 * The parsing methods read these parts back, and the companion's getRemoveFileFlag uses the parsed
 * end date to pick out old files.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kd.bos.olapServer2.tools.Res

class TimeSeqLogNameStrategy(prefix: String,
                             fileSuffix: String,
                             zipSuffix: String,
                             fileSuffix2: String,
                             fileHead: Any?) : SeqLogNameStrategy(prefix, fileSuffix, zipSuffix, fileSuffix2, fileHead) {

    /**
     * Start and end dates are both today, so a new log name shows a one-day range until
     * renameFileName gives it a wider one.
     */
    override fun getNewFileName(start: Long, end: Long): String {
        val date = LocalDate.now()
        val nowStr = date.toSeqDateString()
        // New files take fileSuffix2, not fileSuffix, while renameFileName uses whatever suffix
        // its caller passes.
        return "$prefix-$nowStr-$nowStr" + "_${start}_$end" + "$fileSuffix2"
    }

    override fun renameFileName(start: Long, end: Long, startTime: LocalDate?, fileSuffix: String): String {
        require(startTime != null)
        val date = LocalDate.now()
        val nowStr = date.toSeqDateString()
        val startTimeStr = startTime!!.toSeqDateString()
        return "$prefix-$startTimeStr-$nowStr" + "_${start}_$end" + fileSuffix
    }

    override fun getZipFileName(start: Long, end: Long, startTime: LocalDate?, endTime: LocalDate?): String {
        require(startTime != null)
        require(endTime != null)
        val startTimeStr = startTime.toSeqDateString()
        val endTimeStr = endTime.toSeqDateString()
        return "$prefix-$startTimeStr-$endTimeStr" + "_${start}_$end" + zipSuffix
    }

    override fun getStartAndEnd(fileName: String): Pair<Long, Long> {
        try {
            val prefixLength = prefix.length
            // Takes the text between the dash after the prefix and the first dot after the prefix.
            // For prefix seq and name seq-D1-D2_10_20.log this is D1-D2_10_20, which splits into
            // three parts and yields (10, 20).
            val s = fileName.substring(prefixLength + 1, fileName.indexOf('.', prefixLength))
            val versions = s.split('_')
            require(versions.size == 3)
            return Pair(versions[1].toLong(), versions[2].toLong())
        } catch (t: Throwable) {
            throw Res.getRuntimeException(Res.seqLogSettingException_1, fileName)
        }
    }

    override fun getStartAndEndTime(fileName: String): Pair<LocalDate, LocalDate> {
        return splitTime(fileName, prefix)
    }

    companion object {
        private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd")

        fun LocalDate.toSeqDateString(): String {
            return this.format(DATE_TIME_FORMATTER)
        }

        fun parseLocalDate(timeStr: String): LocalDate {
            return LocalDate.parse(timeStr, DATE_TIME_FORMATTER)
        }

        /**
         * True only when the name starts with prefix and its parsed end date is strictly earlier
         * than endTimeBefore; a name whose parse throws a RuntimeException gives false.
         */
        fun getRemoveFileFlag(fileName: String, prefix: String, endTimeBefore: LocalDate): Boolean {
            return fileName.startsWith(prefix) && try {
                val (_, endTime) = splitTime(fileName, prefix)
                endTime.isBefore(endTimeBefore)
            } catch (t: RuntimeException) {
                false
            }
        }
    }
}
