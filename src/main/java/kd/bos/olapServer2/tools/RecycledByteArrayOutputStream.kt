/*
 * Collects written bytes in a growable array that starts from a supplied buffer and roughly
 * doubles when full. If a cache is given, the first buffer goes back to it when growth replaces
 * it. The bytes live in buf up to count, and array and size expose them without copying. After
 * close, buf becomes empty, but array still returns the last buffer. flush passes the raw buffer
 * and count to an optional callback. The companion helpers borrow a buffer from BigStreamCache,
 * write JSON or UTF-8 text into it and wrap the result in a ByteBuffer.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olapServer2.tools

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

import kd.bos.olapServer2.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer2.common.readByteArray

import kotlin.io.use
import kotlin.text.Charsets

import sun.nio.cs.StreamEncoder

class RecycledByteArrayOutputStream constructor( private var buf: ByteArray, private var byteArrayCache: ByteArrayCache? = null, private val onFlush: ((ByteArray, Int) -> Unit)? = null) : OutputStream()
{
    /**
     * Number of valid bytes at the front of buf, and the next write position.
     */
    private var count = 0

    private var isClosed = false

    /**
     * Holds the last buffer after close so that array still returns the written bytes.
     */
    private var closedArray: ByteArray = EMPTY_BYTE_ARRAY

    private fun ensureCapacity(minCapacity: Int) {
        if (minCapacity - buf.size > 0) {

            grow(minCapacity)
        }
    }

    /**
     * Any growth after close throws, because close leaves buf empty; so does any write, even one
     * of length zero once count is above zero.
     */
    private fun grow(minCapacity: Int) {
        if (isClosed)
            throw IOException("Stream closed")

        val old = buf
        // overflow-conscious code
        var newCapacity = old.size shl 1
        // Example: a buffer of 16 with count 10 and a write of 20 gives minCapacity 30, and
        // doubling to 32 is enough; a write of 40 gives 50, which is more than 32, so 50 is used.
        if (newCapacity - minCapacity < 0) newCapacity = minCapacity
        if (newCapacity - MAX_ARRAY_SIZE > 0) newCapacity = hugeCapacity(minCapacity)
        buf = old.copyOf(newCapacity)
        // The old array is released only after its contents are copied into the new one.
        releaseByteArray(old)
    }

    // The initial buffer goes back to the cache once, when it is first replaced.
    private fun releaseByteArray(old: ByteArray) {
        byteArrayCache?.let {
            it.release(old)
            // Clearing the field means no array is released a second time, even if the stream
            // grows again.
            byteArrayCache = null
        }
    }

    override fun write(b: Int) {
        ensureCapacity(count + 1)

        buf[count] = b.toByte()

        ++count
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (off < 0 || off > b.size || len < 0 || off + len - b.size > 0)
            throw IndexOutOfBoundsException()

        ensureCapacity(count + len)

        System.arraycopy(b, off, buf, count, len)

        count += len
    }

    fun writeFrom(inputStream: InputStream, len: Int) {
        if (len < 0)
            throw IndexOutOfBoundsException()

        if (len > 0) {
            ensureCapacity(count + len)

            // Only a positive read count advances count, so a short read leaves the rest of the
            // reserved space unused.
            val readSize = inputStream.readByteArray(buf, count, len)

            if (readSize > 0)
                count += readSize
        }
    }


    override fun flush() {
        // The callback gets the whole backing array and must read only its first count bytes.
        onFlush?.invoke(buf, count)
    }


    val array: ByteArray
        get() = if (isClosed) closedArray else buf

    val size: Int
        get() = count

    fun reset() {
        count = 0
    }

    @Throws(IOException::class)
    override fun close() {
        // Repeated calls do nothing after the first.
        if (!isClosed) {
            super.close()

            closedArray = buf
            buf = EMPTY_BYTE_ARRAY

            isClosed = true
        }
    }

    companion object {
        private const val MAX_ARRAY_SIZE = Int.MAX_VALUE - 8

        val EMPTY_BYTE_ARRAY = ByteArray(0)

        private fun hugeCapacity(minCapacity: Int): Int {
            // overflow
            if (minCapacity < 0)
                // A negative minCapacity means the sum count + len overflowed Int.
                throw OutOfMemoryError()
            return if (minCapacity > MAX_ARRAY_SIZE)
                Integer.MAX_VALUE
            else
                MAX_ARRAY_SIZE

        }

        internal fun writeJson(value: Any): ByteBuffer {
            val info = BigStreamCache.byteArrayCache.let {
                Pair(it, it.getOrCreate())
            }

            // The cache gets the borrowed buffer back only if the stream has to grow past it.
            return RecycledByteArrayOutputStream(info.second, info.first).use {
                JsonHelper.mapper.writeValue(it, value)
                it.flush()

                // The ByteBuffer shares the internal array, and its limit is the written size.
                ByteBuffer.wrap(it.array, 0, it.size)
            }
        }

        internal fun writeString(value: String): ByteBuffer {
            val info = BigStreamCache.byteArrayCache.let {
                Pair(it, it.getOrCreate())
            }

            return RecycledByteArrayOutputStream(info.second, info.first).use {
                // The stream serves both as target and as lock; the encoder buffers chars, so it
                // must be flushed before size is read.
                val streamWriter = StreamEncoder.forOutputStreamWriter(it, it, Charsets.UTF_8)

                streamWriter.write(value)
                streamWriter.flush()
                it.flush()

                ByteBuffer.wrap(it.array, 0, it.size)
            }
        }
    }
}
