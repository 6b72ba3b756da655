/*
 * Extensions that unmap a mapped buffer and zero a byte buffer, either whole or over a byte range.
 * Direct buffers are zeroed in one native memory write at their address; heap buffers are zeroed
 * by relative puts of a 128-byte zero block.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.nio.ByteBuffer
import java.nio.MappedByteBuffer

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits

fun MappedByteBuffer.close() = Bits.jdkAdapter.closeDirectBuffer(this)

private const val ZeroDataSize = 128
private val ZeroData = ByteArray(ZeroDataSize)
/**
 * Zeroes the full capacity. On heap buffers, clear() first resets position and limit; then, for
 * example, capacity 300 gets two 128-byte blocks and a 44-byte tail, which leaves position at the
 * end.
 */
fun ByteBuffer.clearData() {
    if (ByteBufferHelper.directByteBufferClass.isAssignableFrom(this.javaClass)) {
        val address = (ByteBufferHelper.addressMethod.invoke(this) as Long)
        ByteBufferHelper.unsafeValue.setMemory(address, this.capacity().toLong(), 0.toByte())
    } else {
        val contentBytes = this.capacity()
        this.clear()
        val forCount = contentBytes / ZeroData.size
        for (i in 0 until forCount) {
            this.put(ZeroData)
        }
        this.put(ZeroData, 0, contentBytes % ZeroData.size)
    }
}

/**
 * Needs 0 ≤ start < end ≤ capacity. The heap path does not reset the limit, so the limit must be
 * at least end.
 */
fun ByteBuffer.clearData(start: Int, end: Int) {
    require(0 <= start && start < end)
    require(start <= end && end <= this.capacity())
    if (ByteBufferHelper.directByteBufferClass.isAssignableFrom(this.javaClass)) {
        val address = (ByteBufferHelper.addressMethod.invoke(this) as Long)
        ByteBufferHelper.unsafeValue.setMemory(address + start, (end - start).toLong(), 0.toByte())
    } else {
        this.position(start)
        val contentBytes = (end - start)
        val forCount = contentBytes / ZeroData.size
        for (i in 0 until forCount) {
            this.put(ZeroData)
        }
        this.put(ZeroData, 0, contentBytes % ZeroData.size)
    }
}
