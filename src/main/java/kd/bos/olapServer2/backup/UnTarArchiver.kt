/*
 * Extracts tar archives under a base directory and returns the regular files it wrote. unTarFile
 * opens the file through a buffer and hands it to unTarInputStream. That method wraps the stream
 * in NonClosingInputStream and walks the entries in archive order. Directory entries become
 * directories. File entries are copied to disk, overwriting any existing file, and are then added
 * to the result.
 */
package kd.bos.olapServer2.backup

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kd.bos.olapServer2.common.safeInputStream

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

object UnTarArchiver {
    fun unTarFile(file: File, basePath: Path): List<File> {
        return BufferedInputStream(file.safeInputStream()).use { inputStream ->
            unTarInputStream(inputStream, basePath)
        }
    }

    fun unTarInputStream(inputStream: InputStream, basePath: Path): List<File> {
        val files = mutableListOf<File>()
        TarArchiveInputStream(NonClosingInputStream(inputStream)).use { stream ->
            stream.forEach { zipEntry ->
                val entryPath = basePath.resolve(zipEntry.name).normalize()
                // reject entries that would be extracted outside of basePath
                require(entryPath.startsWith(basePath.normalize()))
                if (zipEntry.isDirectory) {
                    entryPath.toFile().mkdirs()
                } else {
                    // The parent directory is created here, because a file entry can come before
                    // its directory entry or have none at all.
                    entryPath.parent.toFile().mkdirs()
                    // Reading from the tar stream yields only the bytes of the current entry, so
                    // each entry is copied before nextEntry moves on.
                    Files.copy(stream, entryPath, StandardCopyOption.REPLACE_EXISTING)
                    val zipTmpFile = entryPath.toFile()
                    files.add(zipTmpFile)
                }
            }
        }
        return files
    }

    /**
     * Walks the entries in archive order; each entry's bytes are read from the stream itself.
     */
    private inline fun TarArchiveInputStream.forEach(action: (TarArchiveEntry) -> Unit) {
        var entry = nextEntry
        while (entry != null) {
            action(entry)
            entry = nextEntry
        }
    }
}
