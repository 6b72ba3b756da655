/*
 * Keeps a list of 4-byte ints in a growable buffer, with element i at byte offset i*4. The count
 * is loaded from metadata at start and then held in memory. add and set mark the list dirty, and
 * flush writes the count back and bumps the version only when something has changed. Growth goes
 * through the overridable resize strategy, and the buffer is swapped for the one that res.resize
 * returns.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetListInt
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.DefaultResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res

open class MutableListInt @JvmOverloads constructor(private val metadata: IListMetadata, private val res: IDynamicByteBufferResource)
    : IMutableCanSetListInt, Flushable {
    companion object {
        private const val entryBytes: Long = 4
    }

    protected var buffer: IByteBuffer

    private var _count: Long=0
    private var _capacity: Long=0
    private var _dirty: Boolean=false

    init {
        buffer = res.contentBuffer
        _count = metadata.count
        // Capacity in elements comes from the buffer size, so trailing bytes short of a full
        // element are ignored.
        _capacity = buffer.capacity / entryBytes
    }

    override operator fun get(index: Long): Int {
        require(index in 0 until _count)
        return buffer.getInt(index * entryBytes)
    }

    override fun set(index: Long, value: Int) {
        require(index in 0 until _count)
        buffer.putInt(index * entryBytes, value)
        // A set leaves the count unchanged but marks the list dirty, so the next flush still bumps
        // the version.
        _dirty = true
    }

    override val count: Long
        get() = _count

    override fun add(value: Int): Long {
        val index = _count
        if (index == _capacity) {
            resize(_count + 1)
        }
        buffer.putInt(index * entryBytes, value)
        _count++
        _dirty = true
        return index
    }

    protected open fun getResizeStrategy(): ResizeStrategy {
        return DefaultResizeStrategy
    }

    private fun resize(newSize: Long) {
        if (newSize > _capacity) {
            val newBytesSize = getResizeStrategy().getNextCapacity(0, newSize * entryBytes)
            // A negative size from the strategy is treated as overflow and rejected before any
            // resize.
            if (newBytesSize < 0) {
                throw Res.getNotSupportedException(Res.commonException_11, newSize * entryBytes)
            }
            // The buffer is resized only if it is smaller. Capacity is then recomputed from what
            // the buffer actually holds, which may exceed the request.
            if (buffer.capacity < newBytesSize) {
                buffer = res.resize(newBytesSize)
            }
            _capacity = buffer.capacity / entryBytes
            _dirty = true
        }
    }

    override fun flush() {
        if (_dirty) {
            metadata.count = _count
            metadata.version = metadata.version + 1
            _dirty = false
        }
    }
}
