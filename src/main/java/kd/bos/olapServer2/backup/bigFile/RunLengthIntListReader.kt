/*
 * Decodes a stream of non-negative ints stored as run-length groups, reading input 1024 bytes at a
 * time. Each group starts with a header byte: if the high bit is set, the group is a run of one
 * repeated value; otherwise the byte counts the distinct values that follow. read returns the
 * values one at a time. It keeps the number still owed by the current group in count and returns
 * -1 at end of stream.
 */
package kd.bos.olapServer2.backup.bigFile

import java.io.Closeable
import java.io.InputStream
import kd.bos.olapServer2.common.toIntNoNegative

class RunLengthIntListReader(val stream: InputStream) : Closeable, AutoCloseable {
    private var count: Long = 0
    private var value = -1

    // true: 离散数据, false: 连续数据
    private var isDisperse = false
    private val byteArray = ByteArray(1024)
    private var loadCount = byteArray.size
    private var byteArrayIndex = byteArray.size

    /**
     * Returns the buffer index of the next byte, refilling the buffer from the stream when it is
     * used up, or returns -1 once the stream has ended.
     */
    private fun loadByteArray(): Int {
        if (byteArrayIndex >= loadCount) {
            loadCount = stream.read(byteArray)
            if (loadCount == -1) {
                return -1
            }
            byteArrayIndex = 0
        }
        return byteArrayIndex++
    }

    /**
     * Little-endian base-128 varint: each byte gives seven bits, a set high bit means more bytes
     * follow, and at most five bytes are allowed.
     */
    private fun read7BitInt(): Int {
        var result = 0
        var bits = 0
        var b: Int
        do {
            require(bits < 5 * 7)
            b = byteArray[loadByteArray()].toIntNoNegative()
            result = (b and 0x7F shl bits) or result
            bits += 7
        } while (b and 0x80 != 0)
        return result
    }

    fun read(): Int {
        if (value == -1) {
            return readCore()
        }
        if (isDisperse) {//离散数据
            return if (count > 0) {
                count--
                read7BitInt()
            } else {
                readCore()
            }
        } else {//连续数据
            return if (count > 0) {
                count--
                value
            } else {
                readCore()
            }
        }
    }

    private fun readCore(): Int {
        val start = loadByteArray()
        if (start == -1)
            return -1
        var value = byteArray[start].toInt()
        if (value and 0x80 == 0x80) {//连续数据
            isDisperse = false
            // Example: bytes 0x83 0x05 give a count of 3 and a value of 5, so read returns 5 three
            // times.
            count = (value and 0x3F).toLong() // 6位
            // Bit 0x40 means the count continues in 7-bit bytes, starting at bit 6.
            if (value and 0x40 == 0x40) {//有后续值
                var bits = 6
                value = byteArray[loadByteArray()].toInt()
                while (value and 0x80 == 0x80) {
                    count = count or ((value and 0x7F).toLong() shl bits)
                    bits += 7
                    value = byteArray[loadByteArray()].toInt()
                }
                count = count or ((value and 0x7F).toLong() shl bits)

            }
            // The first copy is returned now, so one fewer remains in the run.
            count--
            this.value = read7BitInt()
            return this.value
        } else {//离散数据
            isDisperse = true
            // Example: bytes 0x02 0x07 0x09 return 7 now and leave one value, 9, for the next
            // read.
            count = (value - 1).toLong()
            this.value = read7BitInt()
            return this.value
        }
    }

    override fun close() {
        stream.close()
    }
}
