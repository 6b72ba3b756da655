/*
 * Compresses backup files in parallel and bundles each manager's results into one tar archive.
 * register adds an entry to its manager's group, and zipFile queues that entry's LZMA compression
 * on the BackupContext. When a compression finishes it bumps the group's counter, and the entry
 * that brings the counter level with the group's registered file count archives all of the group's
 * compressed files into the manager's target backup. All entries of a group should therefore be
 * registered before any of them finishes. waitTasks blocks on the context and then clears the
 * encoder cache and the groups.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import SevenZip.ICodeProgress
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.safeInputStream
import kd.bos.olapServer2.common.safeOutputStream

class ZipFileStreamQueue(private val ctx: BackupContext) {
    private class GroupInfo {
        val files = mutableListOf<ZipFileEntry>()
        val zipCount = AtomicInteger(0)
    }

    /**
     * Encoders keyed by thread id, so each worker thread reuses one encoder across files until
     * waitTasks clears the map.
     */
    private val _cachedRes = ConcurrentHashMap<Long, Encoder>()

    private val _groupTask = mutableMapOf<PBackupManager, GroupInfo>()

    fun register(manager: PBackupManager): IZipFileEntry {
        val entry = ZipFileEntry(manager)
        val info = _groupTask.getOrPut(manager, { GroupInfo() })
        info.files.add(entry)
        return entry
    }

    fun waitTasks() {
        ctx.waitTasks()
        _cachedRes.clear()
        _groupTask.clear()
    }

    interface IZipFileEntry : Closeable {
        fun zipFile(sourceFile: File)
    }

    inner class ZipFileEntry(val manager: PBackupManager) : IZipFileEntry {
        /**
         * 0 until compressed, 1 once compressed, 2 once this entry has built the group's archive.
         */
        private var _state = 0
        private var _sourceFile: File? = null
        private var _zipFile: File? = null
        private val _pBackup = lazy { manager.targetPBackup }

        override fun zipFile(sourceFile: File) {
            require(_state == 0)
            _sourceFile = sourceFile
            val file= PBackupManager.getTmpZipFile(sourceFile);
            _zipFile = file
            val ctx = ctx
            synchronized(ctx) {
                ctx.submitTask {
                    zip()
                }
            }
        }

        @Suppress("UNUSED")
        fun zip() {
            require(_state == 0)
            val sourceFile = _sourceFile!!
            val zipFile = _zipFile!!
            val encoder = _cachedRes.getOrPut(Thread.currentThread().id) { ctx.createEncoder() }
            sourceFile.safeInputStream().use { inputStream ->
                DataOutputStream(
                        zipFile.safeOutputStream().buffered()
                ).use { outputStream ->
                    encoder.WriteCoderProperties(outputStream)
                    // Output layout is the encoder properties, then the source length as a
                    // big-endian 8-byte long, then the compressed data.
                    val fileSize = sourceFile.length()
                    outputStream.writeLong(fileSize)
                    // Sizes of -1 make the encoder read the input until it ends, and the progress
                    // callback consults the cancellation token as coding proceeds.
                    encoder.Code(inputStream, outputStream, -1, -1, ProgressWithCancel())
                    outputStream.flush()
                }
            }
            _state = 1
            // The source is deleted only after compression completes; if an exception is thrown
            // above, the source stays for close to remove.
            sourceFile.delete()
            _sourceFile = null
            val groupInfo = _groupTask[manager]
            require(groupInfo != null)
            val result = groupInfo.zipCount.incrementAndGet()
            // Only the call that makes the count equal the group size takes this branch, so each
            // group is archived once.
            if (result == groupInfo.files.size) {
                archive(groupInfo)
                _state = 2
            }
        }

        private fun archive(groupInfo: GroupInfo) {
            FileOutputStream(_pBackup.value).buffered().use { stream ->
                val files = groupInfo.files.map {
                    // The archiving entry still passes this check because it moves to state 2 only
                    // after archive returns.
                    require(it._zipFile != null && it._state == 1)
                    ArchiveFile(it._zipFile!!)
                }
                val tempDir = manager.tempDir
                TarArchiver(stream, files, tempDir).archive()
            }
        }

        override fun close() {
            // The target file is deleted only if this entry initialized the lazy value, which
            // archive does.
            if (_pBackup.isInitialized())
                _pBackup.value.delete()
            _zipFile?.delete()
            _sourceFile?.delete()
        }
    }

    private class ProgressWithCancel(private val token: IContinueToken = CancellableToken.continueToken) : ICodeProgress {
        override fun SetProgress(inSize: Long, outSize: Long) {
            token.canContinue()
        }
    }
}
