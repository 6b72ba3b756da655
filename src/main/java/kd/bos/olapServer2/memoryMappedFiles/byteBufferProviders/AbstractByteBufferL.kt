/*
 * Supplies the multi-byte reads of a buffer whose stored byte order matches the platform's. After
 * checkIndex has checked the full width, values come straight from Unsafe at ix(position).
 * Subclasses such as ImmutableMappedByteBufferL add writes and slice.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * Reads values as they are stored: the data has the platform's byte order.
 */
internal abstract class AbstractByteBufferL(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBuffer(db, offset, capacity) {

    override fun getChar(position: Long): Char = unsafe.getChar(ix(checkIndex(position, 2L)))

    override fun getShort(position: Long): Short = unsafe.getShort(ix(checkIndex(position, 2L)))

    override fun getInt(position: Long): Int = unsafe.getInt(ix(checkIndex(position, 4L)))

    override fun getLong(position: Long): Long = unsafe.getLong(ix(checkIndex(position, 8L)))

    override fun getIntArray(position: Long, value: IntArray, offset: Int, length: Int) {
        checkBounds(offset, length, value.size)
        // A single check covers the whole byte range of length shl 2 bytes. After it, r advances 4
        // bytes per element without further checks.
        var r = ix(checkIndex(position, length.toLong() shl 2))
        var i = offset
        val end = offset + length
        while (i < end) {
            value[i] = unsafe.getInt(r)
            r += 4
            ++i
        }
    }

    override fun getLongVolatile(position: Long): Long = unsafe.getLongVolatile(null, ix(checkIndex(position, 8L)))

    override fun getIntVolatile(position: Long): Int = unsafe.getIntVolatile(null, ix(checkIndex(position, 4L)))
}
