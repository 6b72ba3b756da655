/*
 * Restores files from one binary stream into an existing directory, in the layout
 * RecoveryFilesWriter produces: a version byte, a 4-byte file count and an 8-byte total size, then
 * for each file a 1-byte name length, the UTF-8 name, an 8-byte content length and the content.
 * parseAndSave drives the read in order. For each entry, saveFile takes the name and length from
 * parseFileInfo, passes the name through checkFileName and writes the content. checkFileHead then
 * rejects a written file whose first 23 bytes lack the expected backup prefix, and deletes it on a
 * prefix mismatch. The stream is read strictly in sequence, so each entry must be consumed in full
 * before the next one starts.
 */
package kd.bos.olapServer2.tools

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.readByteArray

import org.apache.commons.io.IOUtils

class RecoveryFilesParser(private val inputStream: InputStream, private val dstPath: String) {

    fun parseAndSave() {
        // Closing this channel also closes the wrapped input stream, so the parser owns the stream
        // for the whole call.
        Channels.newChannel(inputStream).use { inputChannel ->
            // version 预留
            ByteBuffer.allocate(1).also { versionBuffer ->
                inputChannel.read(versionBuffer)
            }

            // 解析流体头部(文件个数和流体总大小)
            val filesCount = parseInputStreamInfo(inputChannel).first
            // A stream written from an empty file list carries a count of 0, so nothing is
            // extracted and the destination directory is never checked.
            if (filesCount > 0) {
                val dstDir = Paths.toFile(dstPath)
                if (!(dstDir.isDirectory && dstDir.exists())) {
                    throw IllegalArgumentException("recoveryFiles parse error.")
                }

                //遍历流体内所有部件信息, 把 文件部件从流体中取出, 写入到本地磁盘
                val contentBuffer = ByteBuffer.allocate(1024 * 4)
                (0 until filesCount).count().also {
                    // Files are extracted one at a time; if a later check fails, the files already
                    // written stay in the directory.
                    for (i in 0 until it) {
                        val targetFile = saveFile(inputChannel, dstDir, contentBuffer)
                        checkFileHead(targetFile)
                    }
                }
            }
        }
    }


    /**
     * Reads the 12 bytes after the version byte as a big-endian count and total size; readFully
     * fails if the stream ends early.
     */
    private fun parseInputStreamInfo(readableChannel: ReadableByteChannel): Pair<Int, Long> {
        var headByteBuffer = ByteBuffer.allocate(4).also { byteBuffer ->
            IOUtils.readFully(readableChannel, byteBuffer)
            byteBuffer.flip()
        }
        val filesCount = headByteBuffer.getInt() // 本次备份的恢复文件个数

        //清除 head内容
        headByteBuffer.clear()
        headByteBuffer = ByteBuffer.allocate(8).also { byteBuffer ->
            IOUtils.readFully(readableChannel, byteBuffer)
            byteBuffer.flip()
        }
        val filesByteSize = headByteBuffer.getLong() // 本次备份的恢复文件总字节大小

        //清除 head内容
        headByteBuffer.clear()

        return Pair(filesCount, filesByteSize)
    }


    /**
     * The name-length byte is masked with 0xff, so a byte of 0xC8 reads as 200, not -56, and
     * lengths range over 0..255; a zero length fails the require.
     */
    private fun parseFileInfo(readableChannel: ReadableByteChannel): Pair<String, Long> {
        val fileNameLenBuffer = ByteBuffer.allocate(1).also { byteBuffer ->
            IOUtils.readFully(readableChannel, byteBuffer)
            byteBuffer.flip()
        }
        // 文件名长度, 单位字节
        val fileNameLen = fileNameLenBuffer.get().toInt() and 0xff
        require(fileNameLen > 0)

        val fileNameByteBuffer = ByteBuffer.allocate(fileNameLen).also { byteBuffer ->
            IOUtils.readFully(readableChannel, byteBuffer)
            byteBuffer.flip()
        }
        // 文件名
        val fileName = String(fileNameByteBuffer.array(), Charsets.UTF_8)

        val fileLenByteBuffer = ByteBuffer.allocate(8).also { byteBuffer ->
            IOUtils.readFully(readableChannel, byteBuffer)
            byteBuffer.flip()
        }
        val fileLen = fileLenByteBuffer.getLong()

        return Pair(fileName, fileLen)
    }

    /**
     * Rejects any name that contains a forward or back slash, so an entry name cannot carry
     * directory components.
     */
    private fun checkFileName(fileName: String): String {
        if (fileName.contains('\\') || fileName.contains('/')) {
            throw Res.getRuntimeException(Res.recoveryFilesParserException_1, fileName)
        }
        return fileName

    }

    // 根据文件头部信息判断备份是否是 Shrek 产生的文件
    private fun checkFileHead(file: File) {
        require(file.exists())
        FileInputStream(file).use { fileInputStream ->
            val headerByte = ByteArray(23)
            val len = fileInputStream.readByteArray(headerByte)
            // If readByteArray doesn't report 23 bytes, the error is raised but the file stays on
            // disk; a prefix mismatch below deletes the file first.
            if (len != 23) {
                throw Res.getRuntimeException(Res.recoveryFilesParserException_2)
            }
            val currentFileHeader = String(headerByte, Charsets.UTF_8)
            if (!currentFileHeader.startsWith("Contoso Shrek backup v")) {
                val isDeleted = file.delete()
                require(isDeleted)
                throw Res.getRuntimeException(Res.recoveryFilesParserException_2)
            }
        }
    }

    private fun saveFile(
        inputChannel: ReadableByteChannel,
        dstDir: File,
        contentBuffer: ByteBuffer
    ): File {
        val (fileName, fileLen) = parseFileInfo(inputChannel)
        //目标文件不能脱离指定的 dstDir 目录, 否则会抛出 RuntimeException
        val targetFile = Paths.toFile(dstDir.path, checkFileName(fileName))
        // 重名文件直接删除
        if (targetFile.exists()) {
            // An existing file with the same name is replaced; if it can't be deleted, an
            // IllegalArgumentException is raised.
            val isDeleted = targetFile.delete()
            require(isDeleted)
        }
        try {
            targetFile.createNewFile()
        } catch (e: Exception) {
            throw Res.getRuntimeException(
                Res.recoveryFilesParserException_3,
                targetFile.absolutePath,
                e.message
            )
        }
        // This is checked only after the file has been created, so a zero-length entry leaves an
        // empty file behind and raises IllegalArgumentException.
        require(fileLen > 0)
        // Content is copied in full buffer-sized chunks plus one tail: with the 4096-byte buffer,
        // a fileLen of 10000 gives readCount 2 and remainSize 1808.
        val readCount = fileLen / contentBuffer.capacity()
        val remainSize = fileLen % contentBuffer.capacity()
        Channels.newChannel(FileOutputStream(targetFile)).use { fileChannel ->
            for (i in 0 until readCount) {
                IOUtils.readFully(inputChannel, contentBuffer)
                contentBuffer.flip()
                fileChannel.write(contentBuffer)
                contentBuffer.clear()
            }
            if (remainSize > 0) {
                // The tail gets its own buffer of exactly the right size, because readFully on the
                // shared 4096-byte buffer would consume bytes that belong to the next entry.
                val minContentBuffer = ByteBuffer.allocate(remainSize.toInt())
                IOUtils.readFully(inputChannel, minContentBuffer)
                minContentBuffer.flip()
                fileChannel.write(minContentBuffer)
                minContentBuffer.clear()
            }

        }
        return targetFile
    }

}
