/*
 * Hands out fixed-size pages as byte offsets, reusing a free page from FixedMetadata before
 * growing the buffer. Growth resizes the resource and refreshes the snapshot creator, so later
 * snapshots slice the new buffer. Released pages stay pending until gc runs metadata.release.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableFixedSegmentContainer(
    private val metadata: FixedMetadata,
    private val res: IDynamicByteBufferResource
) : IMutableFixedSegmentContainer {

    private var _buffer: IByteBuffer = res.contentBuffer
    private val _snapshotCreator = SnapshotCreator(::createImmutableContainer)
    override val updated:EventHandlerList<Any,EventArgs> get() = _snapshotCreator.updated

    private fun createImmutableContainer(): ImmutableFixedSegmentContainer {
        val immutableBuffer = _buffer.sliceAll()
        return ImmutableFixedSegmentContainer(immutableBuffer, metadata.pageByteSize)
    }

    override val immutableObject: ImmutableFixedSegmentContainer
        get() = _snapshotCreator.immutableObject

    override fun allot(): Long {
        var pageIndex = metadata.tryGetAFreePage()
        if (pageIndex >= 0) {
            metadata.setUsingPage(pageIndex, 1)
        } else {
            pageIndex = tryAddPage()
            if (pageIndex < 0L) {
                return -1
            }
        }
        // Page 3 with 16 KiB pages gives offset 49152; -1 means the buffer could not grow.
        return pageIndex * metadata.pageByteSize
    }

    private fun tryAddPage(): Int {
        // With count 2 and 16 KiB pages, the new page needs 49152 content bytes. The buffer is
        // resized before count grows, so count never covers a page beyond the buffer.
        val newSize = (metadata.count + 1) * metadata.pageByteSize
        if (newSize > _buffer.capacity) {
            val nextCapacity = DefaultResizeStrategy.getNextCapacity(metadata.headSize, newSize)
            if (nextCapacity < 0) {
                return -1
            }
            _buffer = res.resize(nextCapacity)
            _snapshotCreator.update()
        }
        val newPageIndex = metadata.count
        metadata.count++
        return newPageIndex
    }

    override fun release(byteOffset: Long) {
        // An offset inside a page rounds down to that page's index.
        val pageIndex = byteOffset / metadata.pageByteSize
        metadata.toBeReleased(pageIndex.toIntNoNegative(), 1)
    }

    override fun gc()
    {
        metadata.release()
    }
}
