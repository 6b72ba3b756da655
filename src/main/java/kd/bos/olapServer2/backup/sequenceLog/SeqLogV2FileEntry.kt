/*
 * Reads a V2 line's id as the hexadecimal text before the first comma, after LogMessage's
 * inDigitsRange check on each of those characters.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File

class SeqLogV2FileEntry(
    strategy: SeqLogNameStrategy,
    file: File
) : SeqLogFileEntry(strategy, file) {

    override fun parseId(line: String?): Long? {

        if (line == null) return null

        val index = line.indexOf(',')

        if (index == -1) return null

        for (i in 0 until index) {
            if (!LogMessage.run { line[i].toByte().inDigitsRange() }) return null
        }


        val s = line.substring(0, index)

        return s.toLong(16)
    }

}
