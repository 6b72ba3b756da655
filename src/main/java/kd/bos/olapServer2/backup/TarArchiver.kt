/*
 * Writes the given files as tar entries into an output stream owned by the caller. Each entry is
 * named by its relative path if one is given. Otherwise the name is the file's canonical path made
 * relative to the canonical path of baseDir. The target is wrapped in NonClosingOutputStream, and
 * it is flushed after the tar stream closes.
 */
package kd.bos.olapServer2.backup

import java.io.OutputStream
import java.nio.file.Path

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

class TarArchiver (
    private val target: OutputStream,
    private val files: List<ArchiveFile>,
    private val baseDir: String
) {
    private fun getTargetPath(): Path {
        val canonicalPath = fileSafeConstructor(baseDir).canonicalPath
        return Paths.get(canonicalPath)
    }

    fun archive() {
        TarArchiveOutputStream(NonClosingOutputStream(target)).use { zipOut ->
            for (archiveFile in files) {
                val file = archiveFile.file
                // Only existing regular files pass this check; a directory or a missing file
                // throws IllegalArgumentException and stops the archive.
                require(file.isFile)
                var relativePath = archiveFile.relativePath
                if (relativePath == null) {
                    relativePath = getTargetPath()
                        .relativize(Paths.get(file.canonicalPath)).toString()
                }
                val entry = TarArchiveEntry(file, relativePath)
                zipOut.putArchiveEntry(entry)
                if (!file.isDirectory) {
                    file.inputStream().use { input ->
                        input.copyTo(zipOut)
                    }
                }
                zipOut.closeArchiveEntry()
            }
        }
        target.flush()
    }

}
