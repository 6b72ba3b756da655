/*
 * Reads an immutable bitmap of long values, splitting a global index into a segment number (index
 * / 256) and a slot within that segment (index mod 256). Segment metadata comes from
 * ImmutableListSegmentInfoFacade. The segment bytes come from a snapshot container at the entry's
 * offset, and their first byte selects which segment class decodes them. The last entry and the
 * last decoded segment are cached in plain fields, so repeated reads within one segment skip both
 * lookups. create assembles this chain from a cube resource and returns EmptyQueryBitmap when the
 * id has no metadata.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.io.Closeable

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource
import kd.bos.olapServer2.query.EmptyQueryBitmap
import kd.bos.olapServer2.storages.CubeBigContainerResource

internal open class MinImmutableBitmap(
    protected val segmentInfoList: ImmutableListSegmentInfoFacade,
    container: ISnapshotSource<IImmutableSegmentContainer>)
    : IImmutableBitmap, Closeable
{

    private val container: ISnapshotSource<IImmutableSegmentContainer>

    init
    {
        this.container = container
    }

    override operator fun get(index: Long): Long
    {
        // For example, index 0x1234 gives segment 0x12 and slot 0x34.
        val segmentIndex = index shr 8
        val entry = getSegmentEntry(segmentIndex)
        val remainder = index and 0xFF
        // Slots outside the entry's window return 0 without ever building the segment buffer.
        return if (remainder < entry.frontEmptyCount || remainder >= entry
                .frontEmptyCount + entry.validCount
        ) 0 else getSegment(segmentIndex).get(remainder)
    }

    private var _lastGetSegmentIndex = -1L
    private var _lastGetSegment: IMinBitmapSegment? = null

    private fun getSegment(segmentIndex: Long): IMinBitmapSegment
    {
        var segment = _lastGetSegment
        // The null check also covers the first call, before any segment has been cached.
        if (_lastGetSegmentIndex != segmentIndex || segment == null)
        {
            // get() has just filled the entry cache for this same segment index, so this lookup
            // normally reuses it.
            segment = buildSegment(getSegmentEntry(segmentIndex))
            _lastGetSegmentIndex = segmentIndex
            _lastGetSegment = segment
        }
        return segment
    }

    private fun buildSegment(segmentEntry: MinSegmentInfoEntry): IMinBitmapSegment
    {
        val buffer = container.immutableObject.getBuffer(segmentEntry.offset)
        val frontEmptyCount = segmentEntry.frontEmptyCount
        val validCount = segmentEntry.validCount
        // The first byte is the type tag that each segment's fill method writes.
        val b = buffer.getByte(0)
        return if (b == MinSegmentType.MinBitmap.value)
        {
            MinBitmapSegment(buffer, frontEmptyCount, validCount)
        }
        else if (b == MinSegmentType.MinArray.value)
        {
            MinArraySegment(buffer, frontEmptyCount, validCount)
        }
        else if (b == MinSegmentType.MinInvArray.value)
        {
            MinInvArraySegment(buffer, frontEmptyCount, validCount)
        }
        else if (b == MinSegmentType.RoaringArray.value)
        {
            RoaringArraySegment(buffer,frontEmptyCount, validCount)
        }
        else
        {
            // Unknown tags throw instead of decoding the bytes with the wrong layout.
            throw NotSupportedException()
        }
    }

    // A single reused entry; the index -1 marks the cache as empty, since get() only produces -1
    // for a negative global index.
    private val _lastGetSegmentEntry: MinSegmentInfoEntry = MinSegmentInfoEntry(-1L, 0, 0, -1L)
    private var _lastGetSegmentEntryIndex: Long = -1

    private fun getSegmentEntry(segmentIndex: Long): MinSegmentInfoEntry
    {
        val entry = _lastGetSegmentEntry
        if (_lastGetSegmentEntryIndex != segmentIndex)
        {
            segmentInfoList.fillSegmentEntry(segmentIndex, entry)
            _lastGetSegmentEntryIndex = segmentIndex
        }
        return entry
    }

    override fun close()
    {
        // Only the segment info list is closed; the data container passed in is left open.
        segmentInfoList.close()
    }

    companion object
    {
        fun create(resource: CubeBigContainerResource, id:Long): IImmutableBitmap
        {
            // Ids without stored metadata read as an empty bitmap.
            val pair =resource.longMap.tryGetMetadata(id) ?: return EmptyQueryBitmap
            val listMetadata = pair.first
            val offsetMetadata = pair.second
            // The offset view locates this id's segment info list inside the index key container.
            val res = ContainerByteBufferResource(resource.indexKeyContainer, offsetMetadata)
            val list = ImmutableListSegmentInfo(listMetadata, res)
            val segmentInfoList = ImmutableListSegmentInfoFacade(list)
            // Segment data is read from the index data container, separate from the key container
            // that holds the info list.
            return MinImmutableBitmap(segmentInfoList, resource.indexDataContainer)
        }
    }
}
