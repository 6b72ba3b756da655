/*
 * Reads rollback.log under the given root. For each line that contains "#", it yields the number
 * written before the first "#".
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kd.bos.olapServer2.common.Paths
import kotlin.sequences.sequence

/**
 * 回滚日志条目
 */
class RollbackLogEntry(private val logRootPath: String) {
    companion object {
        /** 文件名 */
        const val rollbackLogName = "rollback.log"
    }

    /**
     * 读数据
     */
    fun read(): Iterator<Long> {
        val file = Paths.toFile(logRootPath, rollbackLogName)
        // A missing log means there is nothing to roll back, and the caller gets an empty iterator
        // rather than an error.
        if (!file.exists()){
            return LongArray(0).iterator()
        }
        // The sequence is lazy. The file is opened only when iteration starts, and it is closed
        // when every line has been read.
        return sequence<Long> {
            Paths.createInputStream(file).use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).useLines { lines ->
                    lines.forEach { line ->
                        val end = line.indexOf("#")
                        // Lines without "#" are skipped. "42#x" yields 42, while a prefix that is
                        // not a number throws NumberFormatException while iterating.
                        if (end >= 0) {
                            val s = line.substring(0, end)
                            yield(s.toLong())
                        }
                    }
                }
            }
        }.iterator()
    }
}
