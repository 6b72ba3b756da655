/*
 * Treats a 32-byte record at fieldOffset inside a shared buffer as list metadata. The record holds
 * a UUID in bytes 0–15, the offset as a long at +16 and the count as a long at +24. Every getter
 * reads the buffer and every setter writes it straight away, so nothing is cached and other views
 * of the same bytes see changes at once.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import java.util.UUID

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata

internal class SegmentMetadata(
    private val buffer: IByteBuffer,
    private val fieldOffset: Long
) : IListMetadata, IOffsetMetadata {

    /**
     * The UUID is stored as its most significant 8 bytes followed by its least significant 8
     * bytes.
     */
    var uuid: UUID
        get() = UUID(buffer.getLong(fieldOffset), buffer.getLong(fieldOffset + 8))
        set(value) {
            buffer.putLong(fieldOffset, value.mostSignificantBits)
            buffer.putLong(fieldOffset + 8, value.leastSignificantBits)
        }

    override var offset: Long
        get() = buffer.getLong(fieldOffset + 16)
        set(value) {
            buffer.putLong(fieldOffset + 16, value)
        }

    override var count: Long
        get() = buffer.getLong(fieldOffset + 16 + 8)
        set(value) {
            buffer.putLong(fieldOffset + 16 + 8, value)
        }

    /**
     * version is not kept in the record: it always reads 0 and writes are dropped.
     */
    override var version: Long
        get() = 0
        set(value) {}
}
