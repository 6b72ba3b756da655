/*
 * Stands for a zero-byte buffer as one shared object. Every single-value get and put, volatile
 * read and compareAndSet throws through outOfRange. Array, copy, fill and slice calls go through
 * check, which lets only a zero-length range at position 0 pass and then does nothing. clearData
 * without arguments has nothing to clear, and slice hands back this same object.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.tools.Res

/**
 * The buffer of capacity 0: only empty ranges at position 0 can be accessed.
 */
object EmptyByteBuffer : IByteBuffer {

    override val capacity: Long get() = 0L

    /**
     * Passes only the empty range at position 0. For example, getByteArray(0, ByteArray(0))
     * returns quietly, while getByteArray(0, ByteArray(1)) or any nonzero position throws with
     * remaining and capacity both reported as 0.
     */
    private fun check(position: Long, size: Long) {
        if (position != 0L || size != 0L) {
            throw Res.getIndexOutOfBoundsException(Res.abstractByteBufferException_2, position, size, 0L, 0L)
        }
    }

    /**
     * Declared as returning Nothing so that it can serve as the body of any getter, whatever its
     * value type. No single value fits in zero bytes, so it throws on every call.
     */
    private fun outOfRange(position: Long, size: Long): Nothing {
        throw Res.getIndexOutOfBoundsException(Res.abstractByteBufferException_2, position, size, 0L, 0L)
    }

    override fun getByte(position: Long): Byte = outOfRange(position, 1L)

    override fun putByte(position: Long, value: Byte) = outOfRange(position, 1L)

    override fun getChar(position: Long): Char = outOfRange(position, 2L)

    override fun putChar(position: Long, value: Char) = outOfRange(position, 2L)

    override fun getShort(position: Long): Short = outOfRange(position, 2L)

    override fun putShort(position: Long, value: Short) = outOfRange(position, 2L)

    override fun getInt(position: Long): Int = outOfRange(position, 4L)

    override fun putInt(position: Long, value: Int) = outOfRange(position, 4L)

    override fun getLong(position: Long): Long = outOfRange(position, 8L)

    override fun putLong(position: Long, value: Long) = outOfRange(position, 8L)

    override fun getByteArray(position: Long, value: ByteArray) = check(position, value.size.toLong())

    override fun putByteArray(position: Long, value: ByteArray) = check(position, value.size.toLong())

    override fun getByteArray(position: Long, value: ByteArray, offset: Int, length: Int) = check(position, length.toLong())

    /**
     * Sizes are passed to check in bytes: length ints are length shl 2 bytes, so only length 0 at
     * position 0 passes.
     */
    override fun getIntArray(position: Long, value: IntArray, offset: Int, length: Int) = check(position, length.toLong() shl 2)

    override fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int) = check(position, length.toLong())

    override fun putIntArray(position: Long, value: IntArray, offset: Int, length: Int) = check(position, length.toLong() shl 2)

    override fun putLongArray(position: Long, value: LongArray, offset: Int, length: Int) = check(position, length.toLong() shl 3)

    override fun copy(position: Long, value: IByteBuffer) = check(position, value.capacity)

    override fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long) = check(position, length)

    /**
     * The only valid slice is the empty one at position 0, and that slice is this object itself.
     */
    override fun slice(position: Long, size: Long): IByteBuffer {
        check(position, size)
        return this
    }

    override fun clearData() {
        // no bytes
    }

    override fun clearData(position: Long, size: Long) = check(position, size)

    override fun fill(position: Long, size: Long, value: Byte) = check(position, size)

    override fun getLongVolatile(position: Long): Long = outOfRange(position, 8L)

    override fun getIntVolatile(position: Long): Int = outOfRange(position, 4L)

    override fun compareAndSet(position: Long, expect: Int, update: Int): Boolean = outOfRange(position, 4L)

    override fun compareAndSet(position: Long, expect: Long, update: Long): Boolean = outOfRange(position, 8L)

    override fun toString(): String = "EmptyByteBuffer"
}
