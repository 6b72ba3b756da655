/*
 * Base for a growable list of fixed-size entries stored in a byte buffer from a resizable
 * resource, with its count kept in list metadata. Subclasses supply entryBytes and the read,
 * update and append routines, and entry i lives at byte i * entryBytes. add grows the buffer
 * through the resize strategy when it is full, and both set and add mark the list dirty. The count
 * and version reach metadata only on flush, which also raises the version by one.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.Res.getNotSupportedException

abstract class AbstractMutableList<E>(protected val metadata:IListMetadata,protected val res: IDynamicByteBufferResource ): IMutableCanSetList<E>,Flushable {

    protected var buffer :IByteBuffer = res.contentBuffer

    private var _count = metadata.count
    /**
     * A value of -1 means not yet computed; capacity derives it lazily from the buffer size and is
     * reset after each resize.
     */
    private var _capacity = -1L

    protected abstract val entryBytes :Long

    override fun get(index: Long): E {
        require(index in 0 until count) {
            "row index ($index) not in 0 until $count."
        }
        val pos = index*entryBytes
        return readValue(pos)
    }
    protected abstract fun readValue(pos:Long):E

    private var _dirty = false

    override fun set(index: Long, value: E){
        require(index in 0 until _count)
        val pos = index * entryBytes
        updateValue(pos,value)
        _dirty = true
    }
    protected abstract fun updateValue(pos:Long,value: E)
    protected abstract fun addValue(pos:Long,value: E)

    override val count: Long
        get() = _count



    final override fun add(value: E):Long {
        val index = _count

        // Growth happens only when the buffer holds exactly count entries. The request is room for
        // one more entry, e.g. 11 * 80 = 880 bytes for 10 entries of 80 bytes, and the strategy
        // picks the actual size.
        if (index == capacity) {
            resize(index + 1)
        }

        val pos = index * entryBytes
        addValue(pos,value)

        _count = index + 1
        _dirty = true

        return index
    }

    private val capacity: Long
        get() {
            if (_capacity < 0)

                _capacity = buffer.capacity / entryBytes
            return _capacity
        }

    protected open val resizeStrategy : ResizeStrategy
        get() = InfiniteResizeStrategy

    private fun resize(newCapacity: Long) {

        if (capacity < newCapacity) {

            val newBytesSize = resizeStrategy.getNextCapacity(0,newCapacity * entryBytes)

            // A negative size from the strategy is treated as unable to grow, and the requested
            // byte count is reported in the not-supported error.
            if (newBytesSize < 0) {

                throw Res.commonException_11.getNotSupportedException(newCapacity * entryBytes)
            }

            // The buffer is replaced by the resized one, so subclasses must read buffer each time
            // instead of keeping an earlier reference.
            buffer = res.resize(newBytesSize)
            _capacity = -1
        }
    }

    val dirty get() = _dirty

    override fun flush() {
        if (_dirty) {
            metadata.count = _count

            metadata.version = metadata.version + 1
            _dirty = false
        }
    }

}
