/*
 * Registers one entry with the backup zip queue and feeds it either the source file itself or a
 * temporary copy of it. init must run first, because submitZipSource and copyToTempFolder do
 * nothing while the entry is still null. copyToTempFolder writes a ".tmp" copy under the manager's
 * temp directory and zips that copy. close deletes the copy and closes the entry.
 */
package kd.bos.olapServer2.backup

import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor

open class FileBackup(
    sourcePath: String,
    private val relativePath: String,
    private val manager: PBackupManager
) : IBackupItem {

    override val fileCount: Int
        get() = 1

    private val sourceFile: File
    private var zipFileEntry: ZipFileStreamQueue.IZipFileEntry? = null
    private var tmpFile: File? = null


    init {
        sourceFile = fileSafeConstructor(sourcePath)
    }

    override fun init(ctx: BackupContext) {
        zipFileEntry = ctx.zipQueue.register(manager)
    }

    fun submitZipSource() {
        zipFileEntry?.zipFile(sourceFile)
    }

    fun copyToTempFolder() {
        val tmpFile = Paths.get(manager.tempDir, relativePath + ".tmp").toFile()
        this.tmpFile = tmpFile
        channelCopy(sourceFile, tmpFile)
        zipFileEntry?.zipFile(tmpFile)
    }

    override fun close() {
        tmpFile?.delete()
        zipFileEntry?.close()
    }

    /**
     * Copies the whole source in one transferFrom call, starting at position 0 of the target and
     * using the source's current size.
     */
    private fun channelCopy(sourceFile: File, targetFile: File) {
        FileChannel.open(sourceFile.toPath(), StandardOpenOption.READ).use { srcChannel ->
            FileChannel.open(targetFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { destChannel ->
                destChannel.transferFrom(srcChannel, 0, srcChannel.size())
            }
        }
    }
}
