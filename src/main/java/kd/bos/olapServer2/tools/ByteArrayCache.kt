/*
 * Pools byte arrays in a lock-free queue of fixed capacity. getOrCreate uses the array returned by
 * the queue's offer() or, when that is null, allocates one of the current initial size. release
 * queues an array only when its length lies within the configured bounds.
 */
package kd.bos.olapServer2.tools

import kd.bos.olapServer2.collections.LockFreeQueue

abstract class ByteArrayCache {

    abstract fun getOrCreate() : ByteArray
    abstract fun release(value: ByteArray);

    companion object {
        fun createByteArrayCache(cacheCapacity : Int,
                                 threadByteBufferInitSize : () -> Int,
                                 threadByteBufferMaxReleaseSize : () -> Int) : ByteArrayCache
        {
            return object : ByteArrayCache() {
                private val _cachedItems = LockFreeQueue<ByteArray>(cacheCapacity, true);
                override fun getOrCreate(): ByteArray {
                    return _cachedItems.offer() ?: ByteArray(threadByteBufferInitSize())
                }

                override fun release(value: ByteArray) {
                    // Both bounds are read from the suppliers on every call; with bounds of 1024
                    // and 8192, a 16384-byte array is dropped.
                    val intValue = threadByteBufferInitSize()
                    val intValue1 = threadByteBufferMaxReleaseSize()
                    val length = value.size
                    if (intValue <= length && length <= intValue1) {
                        _cachedItems.put(value);
                    }
                }
            }
        }
    }
}
