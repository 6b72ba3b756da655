/*
 * Stores a long-typed array as 4-byte ints in a dynamic buffer, with entry i at byte 4*i, and
 * rejects values outside the int range. Writes, successful compareAndSet calls and growth set
 * _dirty. flush then copies the length into metadata and increments its version, so metadata
 * changes only after something was marked dirty.
 */
package kd.bos.olapServer2.memoryMappedFiles.rowIndex4Ints

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableParallelArrayLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.IArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res

/**
 * int值的MappedFile
 */
internal class MutableArrayLong4Int(private val metadata: IArrayMetadata, private val res: IDynamicByteBufferResource)
    : IMutableArrayLong, IMutableParallelArrayLong, Flushable {
    private var _length: Long = metadata.length

    /**
     * Replaced by the buffer that res.resize returns whenever growth needs more capacity.
     */
    private var entriesBuffer: IByteBuffer = res.contentBuffer

    private var _dirty = false
    override fun get(index: Long): Long {
        // Unlike set, there is no range check here; index 3 reads the int at byte 12.
        return entriesBuffer.getInt(index shl 2).toLong()
    }

    override fun set(index: Long, value: Long) {
        DebugContext.rangeCheckAlways(index, _length)
        // The value must fit a 32-bit int because only four bytes are stored, so 0x8000_0000L
        // fails this require.
        require(value in -0x8000_0000L..0x7fff_ffffL)
        entriesBuffer.putInt(index shl 2, value.toInt())
        _dirty = true
    }

    override fun getVolatile(index: Long): Long {
        DebugContext.rangeCheck(index, _length)
        return entriesBuffer.getIntVolatile(index shl 2).toLong()
    }

    override fun compareAndSet(index: Long, expect: Long, value: Long): Boolean {
        DebugContext.rangeCheck(index, _length)
        require(value in -0x8000_0000L..0x7fff_ffffL)
        val expectInt = expect.toInt()
        val valueInt = value.toInt()
        // _dirty is set only when the swap succeeds; a failed compare leaves both the buffer and
        // the flag unchanged.
        return if (entriesBuffer.compareAndSet(index shl 2, expectInt, valueInt)) {
            _dirty = true
            true
        } else {
            false
        }
    }


    override val length: Long
        get() {
            return _length
        }

    private val resizeStrategy: ResizeStrategy
        get() = InfiniteResizeStrategy

    override fun resize(newSize: Long) {
        require(newSize in 0..0x7fff_ffffL)
        // Only growth has an effect: a newSize at or below the current length leaves the length,
        // buffer and flag as they are. For newSize 10 the strategy is given 40 bytes as the needed
        // size.
        if (newSize > _length) {
            val newBytesSize = resizeStrategy.getNextCapacity(0, newSize shl 2)
            if (newBytesSize < 0) {
                throw Res.getNotSupportedException(Res.commonException_11, newSize shl 2)
            }
            // The resource is resized only when the current capacity falls short, so capacity left
            // over from earlier growth is reused.
            if (entriesBuffer.capacity < newBytesSize) {
                entriesBuffer = res.resize(newBytesSize)
            }
            _length = newSize
            _dirty = true
        }
    }

    override fun fill(value: Long) {
        require(value in (Int.MIN_VALUE.toLong())..(Int.MAX_VALUE.toLong()))
        // For -1, every byte is set to 0xff, and each int then reads back as -1. Any other value
        // is written int by int over the first _length entries.
        when (value) {
            0L -> entriesBuffer.clearData()
            -1L -> entriesBuffer.fill(0, _length shl 2, 0xff.toByte())
            else -> {
                //todo:比如一半以上的数据都是相同的数据量，那就不如先清除掉再填充了
                val buffer = entriesBuffer
                for (i in 0..<_length) {
                    buffer.putInt(i shl 2, value.toInt())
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
