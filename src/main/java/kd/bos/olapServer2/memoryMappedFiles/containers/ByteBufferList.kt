/*
 * Keeps up to 255 Ints inside a shared byte buffer at offset start, laid out as one count byte
 * followed by four-byte values. The count byte is read on every access, and clear only resets that
 * byte without erasing the values.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class ByteBufferList internal constructor(private val buffer: IByteBuffer, private val start: Long) {

    private var storedCount: Int
        get() = buffer.getByte(start).toIntNoNegative()
        set(value) {
            require((value and 0xff) == value)
            buffer.putByte(start, value.toByte())
        }

    val count: Int get() = storedCount

    operator fun get(index: Int): Int {
        require(index in 0 until storedCount)
        // Element i sits at start + 1 + 4 * i, so index 2 reads the four bytes beginning at start
        // + 9.
        return buffer.getInt(start + 1 + 4 * index)
    }

    fun add(value: Int) {
        require(storedCount < 255)
        buffer.putInt(start + 1 + 4 * storedCount, value)
        ++storedCount
    }

    fun clear() {
        storedCount = 0
    }
}
