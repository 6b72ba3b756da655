/*
 * Compresses a set of files into one archive by running the external qzip tool through /bin/sh.
 * The tool's stdout and stderr go to two per-call temp files. The run waits for the process and
 * checks its exit code. The result, written as target plus ".7z", is then renamed to the requested
 * target. The temp files are deleted in every case, and on Windows the call fails at once.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.UUID
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.Res
import kotlin.io.readText

class QatZipCompression : AbstractCompression() {
    private fun isWindows(): Boolean {
        val property = System.getProperty("os.name")
        return property?.lowercase()?.contains("windows") ?: false
    }

    override fun compress(
        rootPath: String,
        target: String,
        source: Array<File>,
        token: IContinueToken
    ): File {
        val targetFile = Paths.toFile(rootPath, target)
        val command = "qzip"
        val arguments = mutableListOf<String>()
        // The output format, the sources, the level and the output path are passed as separate
        // arguments. Each one is quoted below.
        arguments.add("-O")
        arguments.add("7z")
        arguments.addAll(source.map { it.absolutePath })
        arguments.add("-L")
        arguments.add(qatCompressionRatio.toString())
        arguments.add("-o")
        arguments.add(targetFile.absolutePath)

        val cmd = run {
            var cmd = command
            // each argument is single-quoted for the shell
            arguments.forEach { cmd += " '" + it.replace("'", "'\\''") + "'" }
            cmd
        }

        val tempFolderPath = ITempFolder.tempFolder.absolutePath
        // A random id per call keeps concurrent compressions from writing to each other's log
        // files.
        val logId = UUID.randomUUID().toString()
        val infoResult = TempLogFile("CompressCmdInfo-$logId.log", tempFolderPath)
        val errorResult = TempLogFile("CompressCmdError-$logId.log", tempFolderPath)
        try {
            // This check runs inside the try, so the log files made above are still deleted when
            // it throws.
            if (isWindows()) {
                throw Res.getNotSupportedException("only run in linux!")
            } else {
                val proBuilder = ProcessBuilder("/bin/sh", "-c", cmd)
                proBuilder.redirectOutput(infoResult.file)
                proBuilder.redirectError(errorResult.file)
                val pro = proBuilder.start()
                // After twenty minutes the process is killed and a TimeoutException is thrown, so
                // a hung tool cannot block the caller forever.
                if (!pro.waitFor(20, TimeUnit.MINUTES)) {
                    pro.destroyForcibly()
                    throw TimeoutException("Process timed out")
                }
                val exitValue = pro.exitValue()
                if (exitValue != 0) {
                    // The stderr text is read before the finally block deletes the file, so it can
                    // go into the exception message.
                    val errorText = errorResult.text
                    throw OlapRuntimeException(
                        "do ${source.contentToString()} zip to $target failed. $errorText",
                        null,
                        RuntimeException("Process exited with non-zero value: $exitValue\n$errorText")
                    )
                }
                // The code expects qzip to add ".7z" to the output name, so that file is renamed
                // to the exact target. A failed rename throws, and no path is returned.
                val tmpFile = Paths.toFile(rootPath, "$target.7z")
                val success = tmpFile.renameTo(targetFile)
                if (!success) {
                    throw IllegalArgumentException("$tmpFile rename to ${Paths.get(rootPath, target)} failed.")
                }
            }
        } finally {
            // Both logs are deleted on success, failure and timeout alike.
            errorResult.close()
            infoResult.close()
        }
        return targetFile
    }

    /**
     * 命令输出的临时日志文件，关闭时删除
     */
    private class TempLogFile(name: String, tempFolderPath: String) : Closeable {
        /**
         * Names in the shared temp folder: a leftover file is replaced, and close deletes
         * it.
         */
        val file = Paths.get(tempFolderPath, name).toFile().apply {
            // Names come from a random id, but a file already at that path is cleared so each log
            // starts empty.
            if (exists()) {
                delete()
            }
            createNewFile()
        }

        /**
         * Reads the whole log at once, so a very large stderr output is held in memory in full.
         */
        val text: String
            get() = file.readText()

        override fun close() {
            file.delete()
        }
    }
}
