/*
 * Lays out a fixed header made of an int with the number of used entries, followed by capacity
 * slots of 32 bytes. SegmentMetadata reads each slot as a UUID, a count and an offset. Lookups
 * scan the used slots in order, and adds take the next free slot. No slot is ever removed. The
 * buffer is passed into every call, so one layout instance can serve any header buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import java.util.UUID

import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.FixedMetadata

class MutableBitmapHeadFieldCollection (
    builder: HeadFieldCollectionBuilder, capacity: Int) : FixedMetadata.FixedHeadFieldCollection(builder, 1024) {

    private val mapCountField = builder.addInt()
    private val items: Array<FileHeadField> =
        Array(capacity) { builder.add(32L) }

    /**
     * The final slot ends the header.
     */
    override val lastField: FileHeadField
        get() = items[items.size - 1]

    fun getOrAddMetadata(buffer: IByteBuffer, uuid: UUID):
            Pair<IListMetadata, IOffsetMetadata> {
        var pair = tryGetMetadata(buffer, uuid)
        if (pair == null)
        {
            // The new slot sits at index mapCount and starts with count 0 and offset -1, the same
            // values contains treats as empty. One SegmentMetadata fills both halves of the pair.
            val segmentMetadata = SegmentMetadata(buffer, items[getMapCount(buffer)].offset)
            segmentMetadata.uuid = uuid
            segmentMetadata.count = 0L
            segmentMetadata.offset = -1L
            pair = segmentMetadata to segmentMetadata
            // require in setMapCount keeps the count from exceeding the number of slots.
            setMapCount(buffer, getMapCount(buffer) + 1)
        }
        return pair
    }

    fun tryGetMetadata(buffer: IByteBuffer, uuid: UUID):
            Pair<IListMetadata, IOffsetMetadata>? {
        val mapCount = getMapCount(buffer)
        // Linear scan in insertion order; the first slot with a matching UUID wins.
        for (i in 0 until mapCount)
        {
            val segment = SegmentMetadata(buffer, items[i].offset)
            if (segment.uuid == uuid)
                return segment to segment
        }
        return null
    }

    private fun getMapCount(buffer: IByteBuffer): Int {
        return buffer.getInt(mapCountField.offset)
    }

    private fun setMapCount(buffer: IByteBuffer, value: Int) {
        require(value <= items.size)
        buffer.putInt(mapCountField.offset, value)
    }
}
