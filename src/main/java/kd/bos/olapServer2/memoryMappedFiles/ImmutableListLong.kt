/*
 * Reads a fixed number of longs by index from a byte buffer, checking the bounds once on
 * construction and again on every call.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * count longs stored 8 bytes each from the start of buffer.
 */
class ImmutableListLong(override val count: Long, private val buffer: IByteBuffer) : IImmutableListLong {

    init {
        // e.g. count 3 needs a capacity of at least 24.
        require(count >= 0 && count * 8 <= buffer.capacity)
    }

    override fun get(index: Long): Long {
        require(index in 0 until count) { "index($index) out of range(0 ~ $count)" }
        // index shl 3 is index * 8, so index 2 reads bytes 16..23.
        return buffer.getLong(index shl 3)
    }
}
