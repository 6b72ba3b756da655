/*
 * Redo log naming strategy that can only build zip file names and parse LSN ranges from file
 * names. Creating or renaming plain files throws UnsupportedOperationException, and it reads no
 * dates from file names.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDate

import kd.bos.olapServer2.replication.LSNUtil

/**
 * Uses an empty prefix and passes fileSuffix in two parameter positions.
 */
internal class SeqRedoLogNameStrategy(fileSuffix: String, zipSuffix: String) : SeqLogNameStrategy(
    "",
    fileSuffix,
    zipSuffix,
    fileSuffix,
    null
) {
    override fun getNewFileName(start: Long, end: Long): String {
        throw UnsupportedOperationException()
    }

    override fun renameFileName(start: Long, end: Long, startTime: LocalDate?, fileSuffix: String): String {
        throw UnsupportedOperationException()
    }

    override fun getZipFileName(
        start: Long,
        end: Long,
        startTime: LocalDate?,
        endTime: LocalDate?
    ): String {
        // Joins the start file name and the end file name (built with false) with '-', then adds
        // zipSuffix.
        return LSNUtil.getFileNameWithoutExtension(start) +
                '-' +
                LSNUtil.getFileNameWithoutExtension(end, false) +
                zipSuffix
    }

    override fun getStartAndEnd(fileName: String): Pair<Long, Long> {
        // Removes only the text from the last dot on, so "00_0000_0000.redo" becomes
        // "00_0000_0000".
        val fileNameWithOutExtension = if (fileName.contains(".")) {
            fileName.substring(0, fileName.lastIndexOf("."))
        } else {
            fileName
        }
        val lsnRange = LSNUtil.getLsnRangeByFileName(fileNameWithOutExtension)
        // Subtracts one from the range end, so the returned end is inclusive.
        return Pair(lsnRange.first, lsnRange.last - 1L)
    }

    override fun getStartAndEndTime(fileName: String): Pair<LocalDate?, LocalDate?> {
        return Pair(null, null)
    }

}
