/*
 * Buffers an input stream so it can be read again, first in a pooled per-thread byte array, then
 * in a larger array from a shared pool, and finally in a temp file when even that array fills up.
 * The companion holds both pools: each thread lazily gets its own ByteArrayCache, shared-size
 * arrays pass through one concurrent queue, and release routes an array back by its length. An
 * instance records which buffer or file copy ended up with, and close returns that buffer to its
 * pool and deletes the file, so a stream returned by copy must be drained before close.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import kotlin.math.max

import kd.bos.olapServer2.collections.LockFreeQueue
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.common.safeInputStream
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.tools.ByteArrayCache
import kd.bos.olapServer2.tools.RecycledByteArrayOutputStream

class BigStreamCache : Closeable {

    companion object {
        internal val threadByteBufferInitSizeConfigItem = OlapConfigItem.OlapConfigIntTypeItem("BytePool_Stream_threadByteBufferInitSize", 4, 1, 128 * 1024)
        internal val threadByteBufferMaxReleaseSizeConfigItem = OlapConfigItem.OlapConfigIntTypeItem("BytePool_Stream_threadByteBufferMaxReleaseSize", 16, 1, 128 * 1024)
        internal val sharedByteBufferInitSizeConfigItem = OlapConfigItem.OlapConfigIntTypeItem("BytePool_Stream_sharedByteBufferInitSize", 8 * 1024, 1, 256 * 1024)
        internal val sharedByteBufferMaxObjectCountConfigItem = OlapConfigItem.OlapConfigIntTypeItem("BytePool_Stream_sharedByteBufferMaxObjectCount", 4, 1, 1024)

        private val _byteArrayCache = ThreadLocal<ByteArrayCache>()
        /**
         * The queue size is read from configuration once, when the companion is initialised.
         */
        private val bigByteBufferCache = LockFreeQueue<ByteArray>(sharedByteBufferMaxObjectCount, concurrent = true)

        val EMPTY_BYTE_BUFFER: ByteBuffer = ByteBuffer.wrap(RecycledByteArrayOutputStream.EMPTY_BYTE_ARRAY)

        /**
         * Config values are in KB, so an item value of 4 gives 4096-byte thread buffers.
         */
        internal val threadByteBufferInitSize get() = threadByteBufferInitSizeConfigItem.value * 1024
        /**
         * Upper length for arrays a thread cache keeps; with values 4 and 16 it is 16384 bytes,
         * and it never drops below the init size.
         */
        internal val threadByteBufferMaxReleaseSize get() = max(threadByteBufferInitSizeConfigItem.value, threadByteBufferMaxReleaseSizeConfigItem.value) * 1024
        // The shared buffer is always larger than the per-thread buffer
        private val sharedByteBufferInitSize get() = (if (sharedByteBufferInitSizeConfigItem.value <= threadByteBufferInitSizeConfigItem.value) threadByteBufferInitSizeConfigItem.value * 2 else sharedByteBufferInitSizeConfigItem.value) * 1024
        private val sharedByteBufferMaxObjectCount get() = sharedByteBufferMaxObjectCountConfigItem.value

        /**
         * Creates the calling thread's cache on first use and stores it in the ThreadLocal, so
         * each thread reuses its own arrays. A new array of threadByteBufferInitSize is allocated
         * when the queue yields null.
         */
        val byteArrayCache: ByteArrayCache get() {
            var o: ByteArrayCache? = _byteArrayCache.get()
            if (o == null) {
                o = object : ByteArrayCache() {
                    private val _cachedItems: LockFreeQueue<ByteArray> = LockFreeQueue(4, concurrent = true)
                    override fun getOrCreate(): ByteArray {
                        val cache = _cachedItems.offer()
                        return cache ?: ByteArray(threadByteBufferInitSize)
                    }

                    override fun release(value: ByteArray) {
                        // Arrays outside this range are not kept; with 4 and 16 KB, a 32768-byte
                        // array is left to the garbage collector.
                        if (threadByteBufferInitSize <= value.size && value.size <= threadByteBufferMaxReleaseSize)
                            _cachedItems.put(value)
                    }
                }
                _byteArrayCache.set(o)
            }
            return o
        }

        fun getOrCreateByteBuffer() = ByteBuffer.wrap(byteArrayCache.getOrCreate())

        fun release(value: ByteBuffer?) {
            if (value != null) {
                // Limit 0 makes any remaining reference to this buffer read as empty once its
                // array is back in a pool.
                value.limit(0)
                release(value.array())
            }
        }

        fun release(value: ByteArray) {
            // Routing is by exact length: only arrays of the shared size return to the shared
            // queue, and every other array goes to the current thread's cache, which may drop it.
            if (value.size == sharedByteBufferInitSize)
                bigByteBufferCache.put(value)
            else
                byteArrayCache.release(value)
        }

        fun getOrCreateBigByteBuffer(): ByteBuffer = ByteBuffer.wrap(bigByteBufferCache.offer() ?: ByteArray(sharedByteBufferInitSize))

        /**
         * The returned buffer wraps the stream's array from offset 0 up to the bytes written, and
         * use closes the stream before returning.
         */
        internal fun writeTo(cache: ByteArrayCache, write: (output: RecycledByteArrayOutputStream) -> Unit): ByteBuffer {
            val output = RecycledByteArrayOutputStream(cache.getOrCreate(), cache)
            output.use {
                write(it)
                output.flush()
                return ByteBuffer.wrap(output.array, 0, output.size)
            }
        }

        internal fun writeTo(write: (output: RecycledByteArrayOutputStream) -> Unit): ByteBuffer {
            val cache = byteArrayCache
            val output = RecycledByteArrayOutputStream(cache.getOrCreate(), cache)
            output.use {
                write(it)
                output.flush()
                return ByteBuffer.wrap(output.array, 0, output.size)
            }
        }

        /**
         * The array goes back to the cache only when write returns normally.
         */
        internal fun safeWriteTo(cache: ByteArrayCache, write: (output: RecycledByteArrayOutputStream) -> Unit) {
            val output = RecycledByteArrayOutputStream(cache.getOrCreate(), cache)
            output.use {
                write(it)
                cache.release(output.array)
            }
        }

        internal fun safeWriteTo(write: (output: RecycledByteArrayOutputStream) -> Unit) {
            val cache = byteArrayCache
            val output = RecycledByteArrayOutputStream(cache.getOrCreate(), cache)
            output.use {
                write(it)
                cache.release(output.array)
            }
        }

        /**
         * Both reads of byteArrayCache on one thread give the same instance, so the stream takes
         * from and releases to one cache.
         */
        internal fun createOutputStream(): RecycledByteArrayOutputStream {
            return RecycledByteArrayOutputStream(byteArrayCache.getOrCreate(), byteArrayCache)
        }
    }

    /**
     * Set only when copy spills to disk, and close deletes it.
     */
    private var _tempFile: File? = null
    fun tryGetTempFile(): File? = _tempFile

    /**
     * Holds the pooled buffer behind the stream returned by copy, so close can release it; it is
     * null after a spill to disk.
     */
    private var _inMemoryByteBuffer: ByteBuffer? = null
    fun tryGetInMemoryByteBuffer(): ByteBuffer? = _inMemoryByteBuffer

    private class InMemoryCache(val byteBuffer: ByteBuffer) {
        val byteArray: ByteArray = byteBuffer.array()
        val inMemoryStream = RecycledByteArrayOutputStream(byteArray)

        fun write(inputStream: InputStream): ByteBuffer? {
            // Reads at most the space still free in the array.
            inMemoryStream.writeFrom(inputStream, byteArray.size - inMemoryStream.size)
            // A stream that exactly fills the array is treated as possibly longer: a 4096-byte
            // stream in a 4096-byte buffer returns null, and copy moves on to the bigger buffer,
            // where the next read finds no more data.
            return if (inMemoryStream.size < byteArray.size) {
                ByteBuffer.wrap(byteArray, 0, inMemoryStream.size)
            } else null
        }

        fun createStream(): InputStream {
            return ByteArrayInputStream(byteArray, 0, inMemoryStream.size)
        }
    }

    fun copy(inputStream: InputStream): InputStream {

        val smallCache = InMemoryCache(getOrCreateByteBuffer())
        _inMemoryByteBuffer = smallCache.write(inputStream)
        if (_inMemoryByteBuffer != null)
            return smallCache.createStream()

        val bigCache = InMemoryCache(getOrCreateBigByteBuffer())
        // The small array is full here, so writing all of it carries every byte read so far.
        bigCache.inMemoryStream.write(smallCache.byteArray)
        release(smallCache.byteBuffer)

        _inMemoryByteBuffer = bigCache.write(inputStream)
        if (_inMemoryByteBuffer != null)
            return bigCache.createStream()

        // Data does not fit into the shared buffer, spill it to a temp file
        _tempFile = ITempFolder.createTempFile("KDMDD", "Cache")
        // The shared array is written first and released before the rest of the input is copied,
        // so the shared pool gets it back while the file is still being filled.
        _tempFile!!.safeOutputStream().use {
            it.write(bigCache.byteArray)
            release(bigCache.byteBuffer)
            _inMemoryByteBuffer = null
            inputStream.copyTo(it)
        }

        return _tempFile!!.safeInputStream()
    }

    /**
     * array() gives the whole backing array, whose length matches its pool, even though the buffer
     * was wrapped with a shorter length.
     */
    override fun close() {
        if (_inMemoryByteBuffer != null)
            release(_inMemoryByteBuffer!!)
        if (_tempFile != null)
            _tempFile!!.delete()
        _inMemoryByteBuffer = null
        _tempFile = null
    }
}
