/*
 * Appends segments of varying length one after another in a growable buffer. Each segment is a
 * length prefix followed by its bytes, and metadata.size marks the end of the used space. Growing
 * the buffer replaces _buffer and refreshes the snapshot creator so immutable views use the new
 * buffer. Nothing here releases or reuses segments.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableUnFixedSegmentContainer(
    private val metadata : UnFixedMetadata,
    private val res : IDynamicByteBufferResource
)
    : IMutableUnFixedSegmentContainer
{
    // The prefix width is chosen from the largest allowed segment size.
    private val _lengthOperator = LengthOperator.create(metadata.segmentMaxByteSize)

    private var _buffer = res.contentBuffer

    private val _snapshotCreator = SnapshotCreator(this::createImmutableContainer)

    private fun createImmutableContainer() : ImmutableUnFixedSegmentContainer
    {
        val immutableBuffer = _buffer.sliceAll()
        return ImmutableUnFixedSegmentContainer(immutableBuffer, _lengthOperator)
    }

    override val updated: EventHandlerList<Any, EventArgs>
        get() = _snapshotCreator.updated

    override val immutableObject: ImmutableUnFixedSegmentContainer
        get() = _snapshotCreator.immutableObject

    // Example: if size is 100 and the prefix is 2 bytes, allot(10) writes 10 at offset 100, sets
    // size to 112 and returns 102. It returns -1 when the buffer cannot grow.
    override fun allot(byteSize: Long): Long
    {
        require(byteSize in 1..metadata.segmentMaxByteSize)
        { "$byteSize not in 1..${metadata.segmentMaxByteSize}!" }

        val oldSize = metadata.size
        val newSize = (oldSize + _lengthOperator.byteSize + byteSize)
        if (newSize > _buffer.capacity)
        {
            val nextCapacity = DefaultResizeStrategy.getNextCapacity(metadata.headSize, newSize)
            if (nextCapacity < 0) return -1

            _buffer = res.resize(nextCapacity)
            _snapshotCreator.update()
        }

        _lengthOperator.put(_buffer, oldSize, byteSize)
        // size is updated only after the prefix is stored, so a failed resize returns early and
        // leaves the metadata unchanged.
        metadata.size = newSize
        return oldSize + _lengthOperator.byteSize
    }
}
