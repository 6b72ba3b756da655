/*
 * Serialises a list of files into one stream in the layout described below, which
 * RecoveryFilesParser reads back. write emits the 13-byte header, taking the total from
 * getFilesSumLength. It then emits each file's name length, name, size and raw content. One 4 KB
 * buffer is reused for the header, the name block and the content copy. Closing the channel
 * wrapper at the end also closes the given output stream.
 */
package kd.bos.olapServer2.tools

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels

/**
 * 流体结构:
 *
 * 1.流体头部(13 字节) = (version, filesCount, filesByteSize) :本次出现的流体个数和所有流体总字节长度
 * 2.流体 = 流体0, 流体1, 流体2 .... 流体n, 根据流体头部 filesCount 变量, 明确流体个数
 * 3.一个流体由三部分组成，为了能找到和读取指定流体，需确定每个流体的字节长度
 * 3.1.部件1: 流体文件名信息, filesName, 变长(1 字节长度 + filesName 构成)
 * 3.2.部件2: 流体文件大小信息, size, 长整型(8 字节)
 * 3.3.部件3: 流体文件内容, size 字节
 */
class RecoveryFilesWriter(
    private val files: List<File>,
    private val outputStream: OutputStream
) {

    fun write() {
        // An empty list yields 13 zero bytes, which the parser reads as a file count of 0, so it
        // extracts nothing.
        if (files.isEmpty()) {
            Channels.newChannel(outputStream).use {
                //版本号
                it.write(ByteBuffer.allocate(1))
                //文件个数
                it.write(ByteBuffer.allocate(4))
                //流体总字节长度
                it.write(ByteBuffer.allocate(8))
            }
        } else {
            Channels.newChannel(outputStream).use { outputChannel ->

                // 辅助缓冲区, 用于批量写入文件到输出流
                val bufferSize = 4 shl 10
                val buffer = ByteBuffer.allocate(bufferSize)

                // 头部写入 version, filesSize 和总字节长度,
                buffer.put(0.toByte())
                // 四字节, 流体文件个数
                buffer.putInt(files.size)
                // 八字节, 流体总字节长度
                buffer.putLong(getFilesSumLength())
                buffer.flip()
                outputChannel.write(buffer)
                buffer.clear()

                // putLong at absolute index 0 leaves the position at 0, so all 8 bytes are written
                // without a flip.
                val fileByteArray = ByteBuffer.allocate(java.lang.Long.BYTES)
                // 遍历流体文件，存储文件信息到输出流体中
                files.forEach { file ->
                    val fileName = file.name
                    val fileNameByteArray = fileName.toByteArray(Charsets.UTF_8)

                    // 存储文件名字符串长度, 单个文件名长度不能大于255
                    val fileNameSize = fileNameByteArray.size
                    // The name length must fit in one unsigned byte; a 256-byte name fails the
                    // require before any of that file's bytes are written.
                    require(fileNameSize < 256)
                    buffer.put(fileNameSize.toByte())
                    // 存储文件名
                    buffer.put(fileNameByteArray)
                    buffer.flip()
                    outputChannel.write(buffer)
                    buffer.clear()

                    // 存储文件大小
                    fileByteArray.putLong(0, file.length())
                    outputChannel.write(fileByteArray)
                    fileByteArray.clear()

                    // 存储文件内容
                    FileInputStream(file).use { fileInputStream ->
                        val inputChannel = Channels.newChannel(fileInputStream)
                        // Copies until read returns -1 at end of file, reusing the shared buffer,
                        // so the bytes sent match the size written just above if the file doesn't
                        // change meanwhile.
                        while (inputChannel.read(buffer) >= 0) {
                            buffer.flip()
                            outputChannel.write(buffer)
                            buffer.clear()
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts each entry's bytes after the header: a file named "a.bak" (5 bytes) holding 100 bytes
     * adds 1 + 5 + 8 + 100 = 114.
     */
    private fun getFilesSumLength(): Long {
        var sumLength = 0L
        files.forEach { file ->
            sumLength += 1
            val name = file.name
            sumLength += name.toByteArray(Charsets.UTF_8).size
            sumLength += 8
            sumLength += file.length()
        }
        return sumLength
    }


}
