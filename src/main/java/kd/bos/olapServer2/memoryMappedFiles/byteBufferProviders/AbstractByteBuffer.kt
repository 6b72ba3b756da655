package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kotlin.math.min

import kd.bos.olapServer2.tools.Res

import sun.misc.Unsafe

/**
 * A view of capacity bytes at the native address of a mapped database. Every position is checked
 * against the capacity, and no access is made once the database is closed. The byte-order
 * dependent reads are in AbstractByteBufferB (reversed) and AbstractByteBufferL (as stored).
 */
internal abstract class AbstractByteBuffer(
    protected val db: MappedDatabase,
    val address: Long,
    final override val capacity: Long
) : IByteBuffer {

    init {
        require(capacity >= 0)
    }

    protected val unsafe: Unsafe get() = Bits.unsafe

    abstract val isReadOnly: Boolean

    /**
     * Absolute address of position.
     */
    protected fun ix(position: Long): Long = address + position

    /**
     * Returns position when size bytes from it lie inside this buffer and the database is open.
     */
    protected fun checkIndex(position: Long, size: Long): Long {
        if (position < 0 || size < 0 || position > capacity - size) {
            throw Res.getIndexOutOfBoundsException(Res.abstractByteBufferException_2, position, size, capacity - position, capacity)
        }
        if (db.isClosed) {
            throw Res.getRuntimeException(Res.abstractByteBufferException_1, db)
        }
        return position
    }

    /**
     * The array range [offset, offset + length) must lie inside an array of size elements.
     */
    protected fun checkBounds(offset: Int, length: Int, size: Int) {
        if (offset < 0 || length < 0 || offset > size - length) {
            throw Res.getIndexOutOfBoundsException(Res.abstractByteBufferException_2, offset, length, size, capacity)
        }
    }

    protected fun checkWritable() {
        if (isReadOnly) {
            throw Res.getNotSupportedException(Res.abstractByteBufferException_3)
        }
    }

    override fun getByte(position: Long): Byte = unsafe.getByte(ix(checkIndex(position, 1L)))

    override fun getByteArray(position: Long, value: ByteArray) {
        getByteArray(position, value, 0, value.size)
    }

    override fun getByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        checkBounds(offset, length, value.size)
        val src = ix(checkIndex(position, length.toLong()))
        copyMemory(null, src, value, Bits.BYTE_ARRAY_OFFSET.toLong() + offset, length.toLong())
    }

    override fun putByteArray(position: Long, value: ByteArray) {
        putByteArray(position, value, 0, value.size)
    }

    override fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        checkWritable()
        checkBounds(offset, length, value.size)
        val dst = ix(checkIndex(position, length.toLong()))
        copyMemory(value, Bits.BYTE_ARRAY_OFFSET.toLong() + offset, null, dst, length.toLong())
    }

    override fun copy(position: Long, value: IByteBuffer) {
        copy(position, value, 0L, value.capacity)
    }

    /**
     * Copies length bytes of value, from offset on, to position of this buffer. The two ranges may
     * overlap when value is this buffer.
     */
    override fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long) {
        checkWritable()
        val dst = ix(checkIndex(position, length))
        if (value is AbstractByteBuffer) {
            val src = value.ix(value.checkIndex(offset, length))
            if (dst > src && dst < src + length) {
                var left = length
                while (left > 0) {
                    val n = min(left, Bits.UNSAFE_COPY_THRESHOLD)
                    left -= n
                    unsafe.copyMemory(null, src + left, null, dst + left, n)
                }
            } else {
                copyMemory(null, src, null, dst, length)
            }
        } else {
            // Other buffers are read through a small array.
            val temp = ByteArray(min(length, COPY_BUFFER_SIZE).toInt())
            var done = 0L
            while (done < length) {
                val n = min(length - done, temp.size.toLong()).toInt()
                value.getByteArray(offset + done, temp, 0, n)
                copyMemory(temp, Bits.BYTE_ARRAY_OFFSET.toLong(), null, dst + done, n.toLong())
                done += n
            }
        }
    }

    override fun clearData() {
        fill(0L, capacity, 0)
    }

    override fun clearData(position: Long, size: Long) {
        fill(position, size, 0)
    }

    override fun fill(position: Long, size: Long, value: Byte) {
        checkWritable()
        val start = ix(checkIndex(position, size))
        var done = 0L
        while (done < size) {
            val n = min(size - done, Bits.UNSAFE_COPY_THRESHOLD)
            unsafe.setMemory(start + done, n, value)
            done += n
        }
    }

    /**
     * Copies in steps of at most UNSAFE_COPY_THRESHOLD bytes, so that a large copy does not hold
     * off safepoints for long.
     */
    private fun copyMemory(srcBase: Any?, srcOffset: Long, destBase: Any?, destOffset: Long, length: Long) {
        var done = 0L
        while (done < length) {
            val n = min(length - done, Bits.UNSAFE_COPY_THRESHOLD)
            unsafe.copyMemory(srcBase, srcOffset + done, destBase, destOffset + done, n)
            done += n
        }
    }

    override fun toString(): String = "${javaClass.simpleName}(capacity: $capacity, $db)"

    companion object {
        private const val COPY_BUFFER_SIZE = 64L * 1024
    }
}
