/*
 * Names sequence log files as prefix, underscore, start, underscore, end and a suffix, and parses
 * the start and end numbers back out of such names. Time plays no part here: getStartAndEndTime
 * returns two nulls and every time argument is ignored.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDate

import kd.bos.olapServer2.tools.Res

class DefaultSeqLogNameStrategy(
    prefix: String,
    fileSuffix: String,
    zipSuffix: String,
    fileSuffix2: String,
    fileHead: Any?
) : SeqLogNameStrategy(prefix, fileSuffix, zipSuffix, fileSuffix2, fileHead)
{
    override fun getStartAndEnd(fileName: String): Pair<Long, Long> = Companion.getStartAndEnd(fileName, prefix.length)

    override fun getStartAndEndTime(fileName: String): Pair<LocalDate?, LocalDate?> = Pair(null, null)

    /**
     * New files use fileSuffix2, renames take the caller's suffix and zip names use zipSuffix.
     */
    override fun getNewFileName(start: Long, end: Long): String = "$prefix" + '_' + start + '_' + end + fileSuffix2

    override fun renameFileName(start: Long, end: Long, startTime: LocalDate?, fileSuffix: String): String = "$prefix" + '_' + start + '_' + end + fileSuffix

    override fun getZipFileName(start: Long, end: Long, startTime: LocalDate?, endTime: LocalDate?): String = "$prefix" + '_' + start + '_' + end + zipSuffix

    companion object
    {
        fun getStartAndEnd(name: String, prefixLength: Int): Pair<Long, Long>
        {
            try
            {
                // Example: with prefix "cmd" (length 3), "cmd_10_25.log2" gives substring(4, 9) =
                // "10_25", so the result is (10, 25).
                val s = name.substring(prefixLength + 1, name.indexOf('.', prefixLength))
                val versions = s.split('_')
                require(versions.size == 2)
                return Pair(versions[0].toLong(), versions[1].toLong())
            }
            catch (ex: Exception)
            {
                throw Res.getRuntimeException(Res.seqLogSettingException_1, name)
            }
        }
    }
}
