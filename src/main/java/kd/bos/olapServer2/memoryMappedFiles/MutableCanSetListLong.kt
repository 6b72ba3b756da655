/*
 * Growable list of longs stored 8 bytes each in a resizable byte buffer resource, supporting
 * appends and in-place sets of existing slots. count is loaded from the metadata and written back
 * by flush. Capacity is always recomputed from the buffer's actual capacity.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy

internal class MutableCanSetListLong(private val metadata: IListMetadata, private val res: IDynamicByteBufferResource) :
    IMutableCanSetListLong, Flushable {
    companion object {
        const val entryBytes = 8L
    }

    private val resizeStrategy: ResizeStrategy get() = InfiniteResizeStrategy

    private var buffer: IByteBuffer = res.contentBuffer
    override fun get(index: Long): Long {
        require(index in 0 until _count) { "index($index) out of range(0 ~ $_count)" }
        val pos = index * entryBytes
        return buffer.getLong(pos)
    }

    override fun set(index: Long, value: Long) {
        require(index in 0 until _count) { "index($index) out of range(0 ~ $_count)" }
        val pos = index * entryBytes
        buffer.putLong(pos, value)
        _dirty = true
    }

    override val count: Long get() = _count
    private var _count = metadata.count
    /**
     * Declared after buffer because Kotlin runs property initializers in declaration order.
     */
    private var _capacity = buffer.capacity / entryBytes
    private var _dirty = false
    /**
     * Grows only when full. For example, with count 4 and a 32-byte buffer, adding asks for 40
     * bytes, and capacity then becomes the new buffer's capacity divided by 8. Returns the index
     * of the new value.
     */
    override fun add(value: Long): Long {
        val index = _count
        if (index == _capacity) {
            resize(_count + 1)
        }
        val pos = index * entryBytes
        buffer.putLong(pos, value)
        _count++
        _dirty = true
        return index
    }

    private fun resize(newSize: Long) {
        if (newSize > _capacity) {
            val newBytesSize = resizeStrategy.getNextCapacity(0, newSize * entryBytes)
            if (buffer.capacity < newBytesSize) {
                buffer = res.resize(newBytesSize)
            }
            _capacity = buffer.capacity / entryBytes
            _dirty = true
        }
    }

    /**
     * Writes count and bumps version only when add or set has changed something since the last
     * flush.
     */
    override fun flush() {
        if (_dirty) {
            metadata.count = _count
            metadata.version++
            _dirty = false
        }
    }
}
