/*
 * Completes the reversed-order buffer as a read-only view. Each put and compareAndSet calls
 * checkWritable, which throws because isReadOnly is true. slice yields another read-only reversed
 * view over part of the same database.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * Read-only view: every write fails.
 */
internal class ImmutableMappedByteBufferB(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferB(db, offset, capacity), IByteBuffer {
    override val isReadOnly: Boolean
        get() = true

    override fun putByte(position: Long, value: Byte) = checkWritable()

    override fun putChar(position: Long, value: Char) = checkWritable()

    override fun putShort(position: Long, value: Short) = checkWritable()

    override fun putInt(position: Long, value: Int) = checkWritable()

    override fun putLong(position: Long, value: Long) = checkWritable()

    override fun putIntArray(position: Long, value: IntArray, offset: Int, length: Int) = checkWritable()

    override fun putLongArray(position: Long, value: LongArray, offset: Int, length: Int) = checkWritable()

    /**
     * checkWritable throws here on every call, so the false return only satisfies the Boolean
     * type.
     */
    override fun compareAndSet(position: Long, expect: Int, update: Int): Boolean {
        checkWritable()
        return false
    }

    override fun compareAndSet(position: Long, expect: Long, update: Long): Boolean {
        checkWritable()
        return false
    }

    /**
     * checkIndex checks the subrange and that the database is open. ix then turns the relative
     * position into an absolute address: from address A, slice(16, 8) gives a view at A + 16 with
     * capacity 8.
     */
    override fun slice(position: Long, size: Long): IByteBuffer {
        checkIndex(position, size)
        return ImmutableMappedByteBufferB(db, ix(position), size)
    }
}
