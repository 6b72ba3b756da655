/*
 * Fixed-width array of longs over a resizable byte buffer resource, where element i lives at byte
 * offset i × 8 (index shl 3). The length is tracked in memory. A set, a successful compareAndSet
 * or a growing resize marks the array dirty, and flush then writes the length to the metadata and
 * raises its version.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableParallelArrayLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res

class MutableArrayLong(
    private val metadata: IArrayMetadata,
    private val res: IDynamicByteBufferResource
) : IMutableArrayLong, IMutableParallelArrayLong, Flushable {

    private val resizeStrategy: ResizeStrategy get() = InfiniteResizeStrategy

    /**
     * Unlike set, reads without a range check.
     */
    override operator fun get(index: Long) = entriesBuffer.getLong(index shl 3)

    override operator fun set(index: Long, value: Long) {
        DebugContext.rangeCheck(index, _length)
        entriesBuffer.putLong(index shl 3, value)
        _dirty = true
    }

    override fun getVolatile(index: Long): Long {
        DebugContext.rangeCheck(index, _length)
        return entriesBuffer.getLongVolatile(index shl 3)
    }

    override fun compareAndSet(index: Long, expect: Long, value: Long): Boolean {
        DebugContext.rangeCheck(index, _length)
        return if (entriesBuffer.compareAndSet(index shl 3, expect, value)) {
            _dirty = true
            true
        } else false
    }

    private var entriesBuffer: IByteBuffer = res.contentBuffer

    override val length get() = _length
    private var _length: Long = metadata.length
    private var _dirty = false

    /**
     * Only grows: a smaller or equal newSize changes nothing. Example: newSize 10 asks the
     * strategy for a capacity fitting 80 bytes. A negative answer is rejected as not supported,
     * and the buffer is replaced only when its capacity falls short.
     */
    override fun resize(newSize: Long) {
        DebugContext.rangeCheck(newSize, Long.MAX_VALUE / 8)
        if (newSize > _length) {
            val newBytesSize = resizeStrategy.getNextCapacity(0, newSize shl 3)
            if (newBytesSize < 0) {
                throw Res.getNotSupportedException(Res.commonException_11, newSize shl 3)
            }
            if (entriesBuffer.capacity < newBytesSize) {
                entriesBuffer = res.resize(newBytesSize)
            }
            _length = newSize
            _dirty = true
        }
    }

    /**
     * Zero clears the whole buffer capacity, not just the length. −1 fills length × 8 bytes with
     * 0xFF, since all-ones bytes read back as −1. Any other value is written one long at a time.
     */
    override fun fill(value: Long) {
        when (value) {
            0L -> entriesBuffer.clearData()

            -1L -> entriesBuffer.fill(0, _length shl 3, -1)

            else -> {
                val buffer = this.entriesBuffer
                for (i in 0 until _length) {
                    buffer.putLong(i shl 3, value)
                }
            }
        }
    }

    override fun flush() {
        if (_dirty) {
            metadata.length = _length
            metadata.version++
            _dirty = false
        }
    }
}
