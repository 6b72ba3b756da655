/*
 * Packs files into a 7z archive compressed with LZMA2 at the inherited compressionRatio. Data is
 * first written to "<target>.tmp" under rootPath and renamed to target only after every entry is
 * written and the archive is finished. If that rename point is not reached, the finally block
 * deletes the temp file. The continue token is checked between buffer reads, so once it refuses,
 * the current entry is cut short and later entries are still added but receive no data.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.BufferedInputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Date

import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeInputStream

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.tukaani.xz.LZMA2Options

class SevenZipCompression : AbstractCompression() {
    override fun compress(rootPath: String, target: String, source: Array<File>, token: IContinueToken): File {
        val tmpFile = Paths.toFile(rootPath, "$target.tmp")
        // This is cleared only after a successful rename, so any exception before then leaves the
        // temp file to be deleted in finally.
        var needDeletedFile: File? = tmpFile
        try {
            // A temp file left from an earlier run is removed before the archive is opened on it.
            if (tmpFile.exists())
                tmpFile.delete()

            SevenZOutputFile(tmpFile).use { sevenZOutput ->
                sevenZOutput.setContentMethods(
                    listOf(
                        SevenZMethodConfiguration(
                            SevenZMethod.LZMA2,
                            LZMA2Options(compressionRatio)
                        )
                    )
                )

                // One 16384-byte buffer is reused for every file.
                val byteArrayCache = ByteArray(16384)

                // 依次将文件写入压缩包
                source.forEach { file ->
                    val entry = SevenZArchiveEntry().apply {
                        name = file.name

                        // Timestamps are best effort: if the attributes cannot be read, the entry
                        // is still written without dates.
                        try {
                            val attr = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
                            creationDate = Date(attr.creationTime().toMillis())
                            lastModifiedDate = Date(attr.lastModifiedTime().toMillis())
                        } catch (e: Throwable) {
                            // ignore
                        }
                    }

                    // 存入7Z包中
                    sevenZOutput.putArchiveEntry(entry)

                    // 读取源文件内容写入当前条目, token 不允许继续时停止
                    BufferedInputStream(file.safeInputStream()).use { sourceReader ->
                        var length = sourceReader.read(byteArrayCache)
                        // read returns -1 at end of file, and that stops the copy.
                        while (length >= 0 && token.canContinue()) {
                            sevenZOutput.write(byteArrayCache, 0, length)
                            length = sourceReader.read(byteArrayCache)
                        }
                    }

                    // Each entry has to be closed before the next putArchiveEntry.
                    sevenZOutput.closeArchiveEntry()
                }

                // finish writes the archive's closing headers, and it must run before the rename
                // so the target is a complete archive.
                sevenZOutput.finish()
            }

            val targetFile = Paths.toFile(rootPath, target)
            // renameTo reports failure by returning false, so the failure is turned into an
            // exception and the finally block removes the temp file.
            if (!tmpFile.renameTo(targetFile))
                throw IllegalArgumentException("$tmpFile rename to ${Paths.get(rootPath, target)} failed.")
            needDeletedFile = null
            return targetFile
        } finally {
            needDeletedFile?.delete()
        }
    }
}
