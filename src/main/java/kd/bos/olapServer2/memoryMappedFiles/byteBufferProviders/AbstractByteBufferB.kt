/*
 * Supplies the multi-byte reads of a buffer whose stored byte order is the reverse of the
 * platform's. Each read checks its full width with checkIndex, reads the raw value through Unsafe
 * at ix(position), then swaps the bytes. Writes, compareAndSet and slice are left to subclasses
 * such as ImmutableMappedByteBufferB.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * Reads values byte-reversed: the data has the byte order opposite to the platform's.
 */
internal abstract class AbstractByteBufferB(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBuffer(db, offset, capacity) {

    override fun getChar(position: Long): Char = java.lang.Character.reverseBytes(unsafe.getChar(ix(checkIndex(position, 2L))))

    override fun getShort(position: Long): Short = Bits.reverseBytes(unsafe.getShort(ix(checkIndex(position, 2L))))

    override fun getInt(position: Long): Int = java.lang.Integer.reverseBytes(unsafe.getInt(ix(checkIndex(position, 4L))))

    override fun getLong(position: Long): Long = Bits.reverseBytes(unsafe.getLong(ix(checkIndex(position, 8L))))

    override fun getIntArray(position: Long, value: IntArray, offset: Int, length: Int) {
        checkBounds(offset, length, value.size)
        // One check covers all length ints, which is length shl 2 bytes (3 ints are 12 bytes), so
        // the loop can step r by 4 and read raw addresses with no check per element.
        var r = ix(checkIndex(position, length.toLong() shl 2))
        var i = offset
        val end = offset + length
        while (i < end) {
            value[i] = java.lang.Integer.reverseBytes(unsafe.getInt(r))
            r += 4
            ++i
        }
    }

    /**
     * The swap is applied to the value after the volatile read, so the read keeps its memory
     * ordering.
     */
    override fun getLongVolatile(position: Long): Long = Bits.reverseBytes(unsafe.getLongVolatile(null, ix(checkIndex(position, 8L))))

    override fun getIntVolatile(position: Long): Int = java.lang.Integer.reverseBytes(unsafe.getIntVolatile(null, ix(checkIndex(position, 4L))))
}
