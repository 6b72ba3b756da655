/*
 * Sends a master redo file's written bytes over a socket, keeping in nextTransferPoint the LSN it
 * has sent up to. Each transferTo call sends the written bytes after that point within one file
 * and calls switchFile once the current file has been sent; it returns false when nothing new is
 * written.
 */
package kd.bos.olapServer2.replication

import java.nio.channels.SocketChannel
import java.nio.file.OpenOption
import java.nio.file.StandardOpenOption

class TransferredRedoFile(
        fileLSN: Long, path: String, private val masterLSNContext: MasterLSNContext
) : RedoFile(
        fileLSN, path, arrayOf<OpenOption>(StandardOpenOption.READ)
) {
    private var nextTransferPoint = fileLSN

    internal fun transferTo(socket: SocketChannel): Boolean {

        if (masterLSNContext.nextWritePage <= nextTransferPoint) {
            return false
        }

        //已经写完了当前文件，切换至下一个文件
        if (nextTransferPoint == this.nextFileLsn) {
            switchFile()
        }

        //根据nextTransferPoint找到开始的地址
        val position = LSNUtil.getLsnPositionInFile(nextTransferPoint)

        //计算出可发送region的元数据
        val lastWritePage = LSNUtil.prePageLSN(masterLSNContext.nextWritePage)
        // When the last written page is in the same file as nextTransferPoint, only the bytes up
        // to nextWritePage are sent.
        val count = if (LSNUtil.fileLSN(lastWritePage) == LSNUtil.fileLSN(nextTransferPoint))
            masterLSNContext.nextWritePage - nextTransferPoint
        else
            16777216L - position
        //开始传输
        transferToSafe(position, count, socket)
        nextTransferPoint += count
        return true
    }

    private fun transferToSafe(position: Long, count: Long, target: SocketChannel) {
        var sendByte: Long = 0

        var startPos = position

        // FileChannel.transferTo may move fewer bytes than asked, so this repeats until count is
        // reached.
        while (sendByte < count) {
            val oneTimeByte = this.fd.transferTo(startPos, count - sendByte, target)
            sendByte += oneTimeByte
            startPos += oneTimeByte
        }
    }
}
