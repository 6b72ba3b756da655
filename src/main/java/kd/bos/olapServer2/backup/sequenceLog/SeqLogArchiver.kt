/*
 * Archives the 7z entries of a sequence log directory on a background thread. Each 7z file is
 * copied into the archive directory while the shared read lock is held. Every ten copies, and once
 * more at the end, the reader's entry array is rebuilt to point at the copies instead of the
 * originals. Only after that are the originals deleted, under the write side of the delete lock.
 * Cancellation is checked before each file, and other failures are reported through
 * UnhandledExceptionEventArgs.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.tools.FileTools

import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.concurrent.write

/**
 * Cmd日志归档
 * 20XX-XX-XX.7z =》 归档文件
 */
object SeqLogArchiver {

    /**
     * 归档涉及删除文件，所以需要一个 delete 文件锁
     */
    fun archive(
        archiveDir: String,
        reader: SeqDirectoryContainerEntry,
        cancelToken: ICancellable,
        seqLogNameStrategy: SeqLogNameStrategy,
        lock: ReentrantReadWriteLock,
        deleteFileLock: ReentrantReadWriteLock) {

        // This check runs on the caller's thread, so no thread is started when the directory holds
        // no 7z entries.
        val hasZip = reader.logDir.getEntries().any { it is SeqLog7zEntry }

        if(hasZip) {
            thread {
                var sourceFile: File? = null

                try {
                    // The entries are read again inside the thread, so this list can differ from
                    // the snapshot checked above.
                    val needArchiveEntries = reader.logDir.getEntries().filterIsInstance<SeqLog7zEntry>()
                    val oldZipFileList = ArrayList<SeqLog7zEntry>()
                    val newZipFileList = ArrayList<SeqLog7zEntry>()

                    for (f in needArchiveEntries) {
                        // 获取读锁
                        lock.readLock().withLock {
                            // Returning here ends the thread, and copies made since the last batch
                            // stay unregistered while their originals remain listed.
                            if (cancelToken.isCancel)
                                return@thread
                            // The current file is kept outside the loop so the error message can
                            // name it.
                            sourceFile = f.file

                            sourceFile!!.let {
                                val newFile = Paths.get(archiveDir, it.name).toFile()
                                FileTools.copyFileByChannel(it, newFile)

                                newZipFileList.add(SeqLog7zEntry(seqLogNameStrategy, newFile))
                                oldZipFileList.add(f)
                            }

                            // A full batch of ten is swapped and deleted while the read lock is
                            // still held, and the lists are then emptied for the next batch.
                            if(oldZipFileList.size == 10) {
                                removeZipFileList(reader, oldZipFileList, newZipFileList, deleteFileLock)
                            }
                        }
                    }

                    // This flushes a final partial batch of fewer than ten files.
                    if(oldZipFileList.size != 0) {
                        lock.readLock().withLock {
                            removeZipFileList(reader, oldZipFileList, newZipFileList,deleteFileLock)
                        }
                    }
                } catch (ignored: CancellationException) {
                } catch (ex: Throwable) {
                    // sourceFile is the last file attempted, or null if the failure came before
                    // the first copy.
                    val e = OlapRuntimeException("do $sourceFile archive failed. ${ex.message}", null, ex)
                    UnhandledExceptionEventArgs.onError(this, e, "SeqLogArchive")
                }
            }
        }
    }

    private fun removeZipFileList(
        reader: SeqDirectoryContainerEntry,
        oldZipFileList: MutableList<SeqLog7zEntry>,
        newZipFileList: MutableList<SeqLog7zEntry>,
        deleteFileLock: ReentrantReadWriteLock
        ) {

        // The entries are replaced before any file is deleted, so the array no longer refers to a
        // file that is about to vanish.
        reader.resetEntries {
            val newEntries = arrayListOf<SeqLogEntry>()
            newEntries.addAll(it)

            newEntries.removeAll(oldZipFileList)
            newEntries.addAll(newZipFileList)

            // The copies are appended at the end, so sorting by start restores log order.
            newEntries.sortBy { it.start }

            return@resetEntries newEntries.toTypedArray<SeqLogEntry>()
        }

        deleteFileLock.write {
            oldZipFileList.forEach { it.file.delete() }
        }

        // Both lists are cleared together so the old and new entries stay paired for the next
        // batch.
        oldZipFileList.clear()
        newZipFileList.clear()
    }
}
