/*
 * Holds an open channel on one redo file, named from the file LSN of the starting LSN, and moves
 * on to the next file when asked. Subclasses use fd and call switchFile, which closes the current
 * channel, opens the file for nextFileLsn and then advances it.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.nio.channels.FileChannel
import java.nio.file.OpenOption
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.Res

abstract class RedoFile(initFileLSN: Long, private val path: String, private val fileOptions: Array<OpenOption>) : Closeable {

    companion object {
        /**
         * This is 16 MiB, that is 16777216 bytes.
         */
        const val fileSize = 1024 * 1024 * 16
    }

    protected var nextFileLsn = LSNUtil.nextFileLSN(initFileLSN)
    protected var fd: FileChannel

    init {
        val fileLSN = LSNUtil.fileLSN(initFileLSN)
        val filepath = Paths.get(path, LSNUtil.getFileName(fileLSN))
        val parent = filepath.parent
        // Only the parent directory is checked, and a missing one raises redoFileException_1
        // instead of being created.
        if (!Paths.toFile(parent.toAbsolutePath().toString()).exists())
            throw Res.getRuntimeException(Res.redoFileException_1, filepath.toString())

        fd = FileChannel.open(filepath, *fileOptions)
    }

    protected fun switchFile() {
        fd.close()
        if (nextFileLsn == 0L) {
            throw Res.getRuntimeException(Res.redoFileException_2)
        }

        val nextFilepath = Paths.get(path, LSNUtil.getFileName(nextFileLsn))
        fd = FileChannel.open(nextFilepath, *fileOptions)

        nextFileLsn = LSNUtil.nextFileLSN(nextFileLsn)
    }

    fun size() = fd.size()

    override fun close() {
        fd.close()
    }

}
