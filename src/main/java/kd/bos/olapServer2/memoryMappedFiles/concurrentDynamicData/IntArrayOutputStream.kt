/*
 * Writes ints as 4-byte values through DataOutputStream, which is big-endian.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.DataOutputStream
import java.io.OutputStream

internal class IntArrayOutputStream(val source: IntIterator, sourceSize: Int) : IBoxedOutputStream {
    constructor(source: IntArray):this(source.iterator(), source.size)

    override val dataTypeFlag get() :Short = 2
    /**
     * 4 bytes per int, so 10 ints need 40.
     */
    private val _minCapacity = sourceSize * 4
    override val minCapacity: Int get() = _minCapacity

    override fun write(stream: OutputStream) {
        val dataStream = DataOutputStream(stream)
        // This uses up the iterator, so a second write outputs nothing.
        while (source.hasNext()) {
            val value = source.nextInt()
            dataStream.writeInt(value)
        }
        dataStream.flush()
    }
}
