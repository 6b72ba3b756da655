/*
 * Exposes a read-only list of longs packed back to back as 6-byte entries in a byte buffer, with
 * list indexes shifted by the metadata's start value.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.IValidListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

open class MinImmutableListLargeByteOffset(protected val metadata: IValidListMetadata, res: IDynamicByteBufferResource) : IImmutableListLong {
    protected val start = metadata.start
    protected var validCount = metadata.validCount
    protected var buffer: IByteBuffer = res.contentBuffer

    // Entries are stored as 6-byte values; the 8-byte read is masked to its low 48 bits.
    final override fun get(index: Long): Long {
        require(index < count && start <= index)
        // With start 100, index 103 reads from byte offset (103 - 100) * 6 = 18; valid indexes run
        // from start to start plus validCount minus one.
        return buffer.getLong((index - start) * 6) and 0xFFFFFFFFFFFFL
    }

    override val count: Long
        get() = start + validCount
}
