/*
 * Holds one redo page in a buffer with a 22-byte header: LSN at 0, version at 8, a zero byte at 9,
 * a timestamp at 10, a checksum at 18 and a length at 20. writeByteBuffer copies data to
 * caller-given positions under a latch. flush stamps the time and length, then passes the page to
 * sync.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.LatchLock

class WritedRedoPage : RedoPage() {
    companion object {
        const val redoVersion: Byte = 3
    }

    private val isCanWrite = LatchLock()
    /**
     * Header size plus bytes written since the last flush.
     */
    private var writeLength = 22

    internal fun merge(src: ByteBuffer): Boolean {
        buffer.put(src)
        return true
    }

    fun writeByteBuffer(position: Int, src: ByteBuffer, bufferSize: Int, pageLSN: Long) {
        isCanWrite.latch()
        try {
            // 22 means nothing has been written since construction or the last flush, so the
            // header is rebuilt with this page's LSN.
            if(writeLength == 22){
                reset(pageLSN)
            }
            writeLength += bufferSize
            buffer.position(position)
            buffer.put(src)
        } finally {
            isCanWrite.unlatch()
        }
    }

    internal fun flush(sync: (RedoPage) -> Unit) {
        buffer.putLong(10, System.currentTimeMillis())
        val crc: Short = 0
        buffer.putShort(18, crc)
        // For example, the header plus two 100-byte writes gives 222.
        val len = writeLength.toShort()
        writeLength = 22
        buffer.putShort(20, len)
        // Placing the position at capacity makes a later flip cover the whole buffer.
        buffer.position(buffer.capacity())
        sync(this)
    }

    internal fun reset(pageLSN: Long) {
        buffer.clear()
        buffer.putLong(pageLSN)                 //0
        buffer.put(redoVersion)                 //8
        buffer.put(0)                           //9
        buffer.putLong(0)                       //10
        buffer.putShort(0)                      //18
        buffer.putShort(0)                      //20
    }
}
