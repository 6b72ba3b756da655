/*
 * A Long-indexed mutable array that stores each value as an Int, so every write must fit the Int
 * range. _elements.size is the capacity and _length is the logical size, and every element access
 * is checked against _length. Slots from _length up to the capacity are kept at zero, which lets
 * resize grow within the capacity without clearing them.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.tools.Res

class InMemoryMutableArrayLong4Int(initialCapacity: Int = 0) : IMutableParallelArrayLong {
    private var _length: Long = 0
    private var _elements = if (initialCapacity == 0) emptyIntArray else IntArray(initialCapacity)

    override operator fun get(index: Long): Long {
        DebugContext.rangeCheckAlways(index, _length)
        return _elements[index.toInt()].toLong()
    }

    override operator fun set(index: Long, value: Long) {
        DebugContext.rangeCheckAlways(index, _length)
        require(value in Int.MIN_VALUE..Int.MAX_VALUE)
        _elements[index.toInt()] = value.toInt()
    }

    override fun getVolatile(index: Long): Long {
        DebugContext.rangeCheckAlways(index, _length)
        // getVolatile and compareAndSet delegate to Bits helper functions on the backing int
        // array.
        return with(Bits) { _elements.getVolatile(index.toInt()) }.toLong()
    }

    override fun compareAndSet(index: Long, expect: Long, value: Long): Boolean {
        DebugContext.rangeCheckAlways(index, _length)
        require(value in Int.MIN_VALUE..Int.MAX_VALUE)
        val expectInt = expect.toInt()
        val valueInt = value.toInt()
        return with(Bits) { _elements.compareAndSet(index.toInt(), expectInt, valueInt) }
    }

    override val length: Long
        get() = _length

    override fun resize(newSize: Long) {
        require(newSize in 0..Int.MAX_VALUE) { Res.getNotSupportedException(Res.commonException_11, newSize) }
        if (newSize == _length)
            return
        val newSize1 = newSize.toInt()
        // Growing allocates exactly newSize slots and copies only the first _length values.
        if (newSize1 > _elements.size) {
            val newArray = IntArray(newSize1)
            _elements.copyInto(newArray, 0, 0, _length.toInt())
            _elements = newArray
        } else if (newSize < _length) {
            // Shrinking zeroes the dropped tail so that a later grow exposes zeros; for example,
            // resizing from length 5 to 3 clears slots 3 and 4.
            _elements.fill(0, newSize1, _length.toInt())
        }
        _length = newSize
    }

    override fun fill(value: Long) {
        require(value in Int.MIN_VALUE..Int.MAX_VALUE)
        // Only the logical part is filled, which keeps the tail beyond _length at zero.
        _elements.fill(value.toInt(), 0, _length.toInt())
    }
}
