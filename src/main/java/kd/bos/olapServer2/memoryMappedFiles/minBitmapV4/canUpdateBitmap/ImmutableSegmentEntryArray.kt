/*
 * Read-only view that decodes each 8-byte word of a container's content buffer into a
 * SegmentInfoEntry, returning the default entry past the buffer's end.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import kd.bos.olapServer2.collections.IImmutableArray
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class ImmutableSegmentEntryArray(res:ContainerByteBufferResource):
    IImmutableArray<SegmentInfoEntry> {
    companion object{
        const val entryBytes = 8
    }
    private val buffer :IByteBuffer

    init{
        buffer = res.contentBuffer
    }

    override fun get(index: Long): SegmentInfoEntry {
        val position = index * entryBytes
        // This also rejects a trailing partial entry: with capacity 20, index 2 starts at byte 16
        // and only 4 bytes remain.
        if ((buffer.capacity - position) < entryBytes){
            return SegmentInfoEntry.default
        }
        val segmentInfo = buffer.getLong(position)
        // The low 48 bits hold the offset, and the next 8 bits hold the second field.
        return SegmentInfoEntry(segmentInfo and 0xFFFFFFFFFFFFL, (segmentInfo ushr 48).toInt() and 0xFF)
    }

    override val length: Long
        get() = buffer.capacity shr 3
}
