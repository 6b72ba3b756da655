/*
 * Hands out blocks of whole pages inside a growable memory-mapped buffer. Each block starts with a
 * 4-byte prefix holding its page count, and callers get the offset just past that prefix. allot
 * reuses a free run of pages from metadata before it appends pages after metadata.count. Appending
 * pages may resize the resource, which replaces _buffer and calls the snapshot creator's update().
 * resize grows a block in place when it can and otherwise moves it. resize and release only mark
 * pages with toBeReleased, and gc then calls metadata.release().
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableFixedSegmentSequenceContainer(
    private val metadata : FixedMetadata,
    private val res : IDynamicByteBufferResource
)
    : IMutableFixedSegmentSequenceContainer
{
    // The prefix stores the block's page count, not its byte size, and every returned offset
    // points just past it.
    private val _lengthOperator = LengthOperator.FourByteLengthOperator

    // This is replaced whenever tryAddPage resizes the resource, so read it through the field
    // after any call that may grow the buffer.
    private var _buffer = res.contentBuffer

    // update() is called after every buffer swap so that immutable views are built over the
    // current buffer.
    private val _snapshotCreator = SnapshotCreator(this::createImmutableContainer)

    override val updated: EventHandlerList<Any, EventArgs>
        get() = _snapshotCreator.updated

    private fun createImmutableContainer() : ImmutableFixedSegmentSequenceContainer
    {
        val immutableBuffer = _buffer.sliceAll()
        return ImmutableFixedSegmentSequenceContainer(immutableBuffer, _lengthOperator, metadata.pageByteSize)
    }

    override val immutableObject: ImmutableFixedSegmentSequenceContainer
        get() = _snapshotCreator.immutableObject

    // Example with 4096-byte pages: allot(5000) asks minPageCount for 5004 bytes. If that gives 2
    // pages and the free run found is page 3, the count 2 is written at offset 12288 and 12292 is
    // returned. It returns -1 when the buffer cannot grow.
    override fun allot(byteSize: Long): Long
    {
        if (byteSize <= 0)
        {
            throw IllegalArgumentException("allot byte size ($byteSize) should be greater than zero.")
        }

        // The prefix bytes are counted in the request, so the payload and the prefix fit in the
        // pages together.
        val pageCount = (DefaultResizeStrategy.minPageCount(byteSize + _lengthOperator.byteSize,
                                                            metadata.pageByteSize)).toIntNoNegative()

        // A negative index means no free run of that length exists, so pages are appended at the
        // end instead.
        var pageIndex = metadata.tryGetContinuousFreePage(pageCount)
        if (pageIndex >= 0)
        {
            metadata.setUsingPage(pageIndex, pageCount)
        }
        else
        {
            pageIndex = tryAddPage(pageCount)
            if (pageIndex < 0) return -1
        }

        val pageOffset = (pageIndex.toLong() * metadata.pageByteSize)
        _lengthOperator.put(_buffer, pageOffset, pageCount.toLong())
        return pageOffset + _lengthOperator.byteSize
    }

    // Appends pages after the last used page and grows the buffer when the new end passes its
    // capacity. It returns the first new page index, or -1 when the resize strategy gives no
    // capacity.
    private fun tryAddPage(pageCount : Int) : Int
    {
        val newSize = (metadata.count + pageCount) * metadata.pageByteSize
        if (newSize > _buffer.capacity)
        {
            val nextCapacity = DefaultResizeStrategy.getNextCapacity(metadata.headSize, newSize)
            if (nextCapacity < 0) return -1

            _buffer = res.resize(nextCapacity)
            _snapshotCreator.update()
        }

        val newPageIndex = metadata.count
        metadata.count += pageCount
        return newPageIndex
    }

    // The result is the old offset when the block already has enough pages or can grow in place,
    // and otherwise a new offset that callers must switch to. It returns -1 when no space can be
    // found.
    override fun resize(oldByteOffset: Long, newByteSize: Long) : Long
    {
        if (newByteSize <= 0)
        {
            throw IllegalArgumentException("resize new byte size ($newByteSize) should be greater than zero.")
        }

        val oldPageOffset = (oldByteOffset - _lengthOperator.byteSize)
        val oldPageCount = _lengthOperator.get(_buffer, oldPageOffset).toIntNoNegative()
        val newPageCount = (DefaultResizeStrategy.minPageCount(newByteSize + _lengthOperator.byteSize,
                                                               metadata.pageByteSize)).toIntNoNegative()
        // A smaller size keeps the block and its old page count, so shrinking frees no pages.
        if (oldPageCount >= newPageCount) return oldByteOffset

        // try expand current location
        val addPageCount = newPageCount - oldPageCount
        val oldPageIndex = (oldPageOffset / metadata.pageByteSize).toIntNoNegative()
        val reUsingPageIndex = oldPageIndex + oldPageCount
        // The block ends at the last used page, so the extra pages can be appended right after it.
        // If appending fails, the free-page check below is still tried.
        if (reUsingPageIndex >= metadata.count && tryAddPage(addPageCount) >= 0)
        {
            _lengthOperator.put(_buffer, oldPageOffset, newPageCount.toLong())
            return oldByteOffset
        }
        // Otherwise the block grows in place only when the pages just after it are free.
        if (metadata.isFreePage(reUsingPageIndex, addPageCount))
        {
            metadata.setUsingPage(reUsingPageIndex, addPageCount)
            _lengthOperator.put(_buffer, oldPageOffset, newPageCount.toLong())
            return oldByteOffset
        }

        // other location
        val newByteOffset = allot(newByteSize)
        if (newByteOffset < 0) return -1
        // Copies the old block's whole payload, which is its pages minus the prefix, rather than
        // only newByteSize bytes. The old pages are marked for release only after the copy.
        _buffer.copy(newByteOffset,
                    _buffer,
                    oldByteOffset,
                    oldPageCount * metadata.pageByteSize - _lengthOperator.byteSize)
        metadata.toBeReleased(oldPageIndex, oldPageCount)
        return newByteOffset
    }

    override fun gc()
    {
        metadata.release()
    }

    // byteOffset must be an offset returned by allot or resize, because the prefix just before it
    // gives the number of pages to mark.
    override fun release(byteOffset : Long)
    {
        val pageOffset = byteOffset - _lengthOperator.byteSize
        val pageCount = _lengthOperator.get(_buffer, pageOffset).toIntNoNegative()
        val pageIndex = (pageOffset / metadata.pageByteSize).toIntNoNegative()
        metadata.toBeReleased(pageIndex, pageCount)
    }
}
