package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.Closeable
import java.nio.ByteOrder

/**
 * A region of native memory or a mapped file that hands out byte buffers over its bytes and grows
 * on demand. Data is little endian unless another order is asked for.
 */
interface IMappedResource : Closeable {

    fun map(position: Long, size: Long, isReadOnly: Boolean, byteOrder: ByteOrder = ByteOrder.LITTLE_ENDIAN): IByteBuffer

    /**
     * Closes the resource and removes what backs it.
     */
    fun delete()

    /**
     * True while nothing is mapped.
     */
    val isFree: Boolean
}
