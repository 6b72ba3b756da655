/*
 * Reads a log id from a V1 line, taking the leading decimal digits when a '#' follows them within
 * the first 20 characters.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File

class SeqLogV1FileEntry(
    strategy: SeqLogNameStrategy,
    file: File
) : SeqLogFileEntry(strategy, file) {

    override fun parseId(line: String?): Long? {
        if (line == null) return null

        val id = tryParseLogId(line)

        return if (id == Long.MIN_VALUE) null else id
    }

    companion object {
        /**
         * Returns Long.MIN_VALUE when no id is found, for example "123#x" gives 123 but "12a#" and
         * "#x" both give MIN_VALUE.
         */
        internal fun tryParseLogId(line: String): Long {
            val size = line.length.coerceAtMost(20)

            for (i in 0 until size) {
                val charAt = line[i]

                if (charAt.toInt() in 0x30 until 0x3A) continue

                if (charAt == '#') {
                    val s = line.substring(0, i)

                    return s.toLongOrNull() ?: Long.MIN_VALUE
                }

                break
            }

            return Long.MIN_VALUE
        }

    }
}
