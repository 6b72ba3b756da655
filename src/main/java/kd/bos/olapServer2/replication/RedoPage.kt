/*
 * Holds one 8 KB redo page in a heap ByteBuffer and reads the header fields at fixed byte offsets
 * from the layout above: LSN at 0, version at 8, reserved at 9, timestamp at 10, CRC at 18 and
 * length at 20, which gives a 22-byte header.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

/**
 * |lsn: 8| version: 1|reserved: 1|timestamp: 8|CRC: 2|  len: 2 | ...|
 */
abstract class RedoPage {
    val buffer: ByteBuffer = ByteBuffer.allocate(bufferSize)

    /**
     * This is the number of bytes written so far, taken from the buffer position, not the len
     * header field.
     */
    val size: Int
        get() {
            return buffer.position()
        }

    val pageLSN: Long
        get() {
            return buffer.getLong(0)
        }

    val version: Byte
        get() {
            return buffer.get(8)
        }

    val reversed: Byte
        get() {
            return buffer.get(9)
        }

    val timestamp: Long
        get() {
            return buffer.getLong(10)
        }

    val CRC: Short
        get() {
            return buffer.getShort(18)
        }

    val len: Short
        get() {
            return buffer.getShort(20)
        }

    companion object {
        const val bufferSize = 8 * 1024
        const val pageHeadSize = 22 //lsn + version + reserved + timestamp + crc + len
    }
}
