/*
 * Stores variable-length byte values in a growable buffer and returns the offset where each
 * value's content begins. Values of up to 252 bytes take one block sized to their length. Longer
 * values are split over a chain of 256-byte blocks: each block is led by a 4-byte link to the next
 * block's content, and the first four content bytes hold the total length. add first takes blocks
 * from the per-size free lists whose heads HeapByteMetadata keeps, and grows the buffer only when
 * those run out; remove hands blocks to metadata.addToBeGC, and gc passes the current buffer to
 * the metadata. When growth replaces the buffer, the snapshot creator is told, and it builds
 * read-only views by slicing the buffer that is current at that time.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.DefaultResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.SnapshotCreator

internal class MutableHeapByteContainer : IMutableHeapByteContainer {

    private val metadata: HeapByteMetadata
    private val res: IDynamicByteBufferResource
    /**
     * Reassigned by resize whenever the resource grows, and every read and write goes through this
     * field, so it always uses the latest buffer.
     */
    private var _buffer: IByteBuffer
    private val _snapshotCreator: SnapshotCreator<ImmutableHeapByteContainer>

    constructor(metadata: HeapByteMetadata, res: IDynamicByteBufferResource) {
        this.metadata = metadata
        this.res = res
        _buffer = res.contentBuffer
        // The snapshot creator builds immutable views on demand through createImmutableContainer,
        // so resize must tell it whenever _buffer changes.
        _snapshotCreator = SnapshotCreator(this::createImmutableContainer)
    }

    override val updated: EventHandlerList<Any, EventArgs>
        get() = _snapshotCreator.updated

    private fun createImmutableContainer(): ImmutableHeapByteContainer {
        val immutableBuffer = _buffer.sliceAll()
        return ImmutableHeapByteContainer(immutableBuffer)
    }

    override val immutableObject: ImmutableHeapByteContainer
        get() = _snapshotCreator.immutableObject

    /**
     * Picks the layout by length: 7 to 252 bytes use a single block, and anything longer uses a
     * chain. remove must later get the same length so that it picks the same layout. Returns the
     * content offset, or a negative value if the buffer cannot grow.
     */
    override fun add(newValue: ByteArray, newLength: Int): Long {
        require(newLength > 6)

        return if (newLength <= BLOCK_CONTENT_MAX_SIZE)
            allotAndPutFew(newValue, newLength)
        else
            allotAndPutMany(newValue, newLength)
    }

    /**
     * @param value content
     * @param length content length
     * @return offset of the first block's content, or a negative value if the buffer cannot grow
     */
    private fun allotAndPutMany(value: ByteArray, length: Int): Long {

        // the first block also stores the 4-byte total length
        val blockCount = (length + headSize - 1) / BLOCK_CONTENT_MAX_SIZE + 1

        // Chains draw only on the free list for 252-byte blocks. blockCount is the ceiling of
        // (length + 4) / 252: for length 300 it is 303 / 252 + 1 = 2 blocks, where the first holds
        // the length plus 248 bytes and the second holds the other 52.
        val releasedHeadOffset = metadata.getGCedHeadNode(BLOCK_CONTENT_MAX_SIZE)
        if (releasedHeadOffset == 0L) {
            // no released blocks, allot new memory at the end
            val offset = resize((BLOCK_CONTENT_MAX_SIZE + headSize) * blockCount)
            if (offset < 0) {
                return offset
            }

            var valueOffset = 0
            // resize returns the old end of data, where the first block's link sits; the content
            // starts 4 bytes later. Blocks are laid out back to back, 256 bytes apart, and each
            // link stores the next block's content offset as an int.
            val firstBlockOffset = offset + headSize

            // fill head block
            _buffer.putInt(firstBlockOffset - headSize, (firstBlockOffset + BLOCK_CONTENT_MAX_SIZE + headSize).toInt())
            // The total length takes the first content slot, so the first block carries only 248
            // value bytes.
            _buffer.putInt(firstBlockOffset, length)
            _buffer.putByteArray(firstBlockOffset + headSize, value, valueOffset, BLOCK_CONTENT_MAX_SIZE - headSize)
            valueOffset += (BLOCK_CONTENT_MAX_SIZE - headSize)

            // fill the other block
            for (i in 1..blockCount - 2) {
                // Middle blocks, indexes 1 to blockCount - 2, each carry a full 252 bytes; with
                // two blocks this loop does not run.
                val blockOffset = firstBlockOffset + (BLOCK_CONTENT_MAX_SIZE + headSize).toLong() * i

                _buffer.putInt(blockOffset - headSize, (blockOffset + BLOCK_CONTENT_MAX_SIZE + headSize).toInt())
                _buffer.putByteArray(blockOffset, value, valueOffset, BLOCK_CONTENT_MAX_SIZE)
                valueOffset += BLOCK_CONTENT_MAX_SIZE
            }

            // fill tail block
            val lastBlockOffset = firstBlockOffset + ((BLOCK_CONTENT_MAX_SIZE + headSize).toLong()
                    * (blockCount - 1))
            // The tail gets whatever remains, at most 252 bytes. Its link slot is not written,
            // because remove walks by block count.
            _buffer.putByteArray(lastBlockOffset, value, valueOffset, length - valueOffset)
            return firstBlockOffset
        } else {
            // reuse released blocks first
            var valueOffset = 0
            // The free-list head becomes the first block. Each free block's link to the next free
            // block doubles as the value's chain link, so reused blocks need no new links.
            var currentBlockOffset = releasedHeadOffset

            // set head
            _buffer.putInt(currentBlockOffset, length)
            _buffer.putByteArray(currentBlockOffset + headSize, value, valueOffset, BLOCK_CONTENT_MAX_SIZE - headSize)
            valueOffset += (BLOCK_CONTENT_MAX_SIZE - headSize)

            var releasedCount = 1
            while (releasedCount < blockCount) {
                // A link of 0 means the free list ran out before enough blocks were found.
                val nextBlockOffset = toLongNoNegative(_buffer.getInt(currentBlockOffset - headSize))
                if (nextBlockOffset == 0L) {
                    break
                }
                currentBlockOffset = nextBlockOffset
                ++releasedCount
                if (releasedCount == blockCount) {
                    _buffer.putByteArray(currentBlockOffset, value, valueOffset, length - valueOffset)
                } else {
                    _buffer.putByteArray(currentBlockOffset, value, valueOffset, BLOCK_CONTENT_MAX_SIZE)
                    valueOffset += BLOCK_CONTENT_MAX_SIZE
                }
            }

            // The free list ran short: the missing blocks are appended, the 252-byte free list is
            // marked empty because all of it was used, and the last reused block is linked to the
            // first appended one.
            if (releasedCount < blockCount) {
                val offset = resize((BLOCK_CONTENT_MAX_SIZE + headSize) * (blockCount - releasedCount))
                if (offset < 0) {
                    return offset
                }
                val firstResizeBlockOffset = offset + headSize

                metadata.setGCedHeadNode(_buffer, BLOCK_CONTENT_MAX_SIZE, 0L)
                _buffer.putInt(currentBlockOffset - headSize, firstResizeBlockOffset.toInt())
                // fill the other block
                for (i in 0..blockCount - releasedCount - 2) {
                    val blockOffset = firstResizeBlockOffset + ((BLOCK_CONTENT_MAX_SIZE + headSize).toLong()
                            * i).toLong()
                    _buffer.putInt(blockOffset - headSize, (blockOffset + BLOCK_CONTENT_MAX_SIZE + headSize).toInt())
                    _buffer.putByteArray(blockOffset, value, valueOffset, BLOCK_CONTENT_MAX_SIZE)
                    valueOffset += BLOCK_CONTENT_MAX_SIZE
                }

                // fill tail block
                val lastBlockOffset = firstResizeBlockOffset + ((BLOCK_CONTENT_MAX_SIZE + headSize).toLong()
                        * (blockCount - releasedCount - 1))
                _buffer.putByteArray(lastBlockOffset, value, valueOffset, length - valueOffset)
            } else {
                // allot all content from gc
                val nextBlockOffset = toLongNoNegative(_buffer.getInt(currentBlockOffset - headSize))
                // Every block came from the free list, so the rest of the list after the last used
                // block becomes the new head. That block's link is zeroed to cut the value's chain
                // off from the list.
                metadata.setGCedHeadNode(_buffer, BLOCK_CONTENT_MAX_SIZE, nextBlockOffset)
                _buffer.putInt(currentBlockOffset - headSize, 0)
            }
            return releasedHeadOffset
        }
    }

    /**
     * @param value content
     * @param length content length
     * @return offset of the content, or a negative value if the buffer cannot grow
     */
    private fun allotAndPutFew(value: ByteArray, length: Int): Long {
        // Single blocks are reused only from the free list for exactly this length, so a freed
        // 10-byte block serves only another 10-byte value.
        val releasedOffset = metadata.getGCedHeadNode(length)
        // each block is [4-byte link + content]; the returned offset points at the content
        val contentOffset: Long
        if (releasedOffset != 0L) {
            // Pops the head: the link at releasedOffset - 4 names the next free block of this
            // size, which becomes the new head.
            metadata.setGCedHeadNode(_buffer, length, toLongNoNegative(_buffer.getInt(releasedOffset - headSize)))
            contentOffset = releasedOffset
        } else {
            // Appends length + 4 bytes; the link slot before the content is not written here.
            val blockOffset = resize(length + headSize)
            if (blockOffset < 0) {
                return blockOffset
            }
            contentOffset = blockOffset + headSize
        }
        _buffer.putByteArray(contentOffset, value, 0, length)
        return contentOffset
    }

    /**
     * Reserves addLength bytes at the end of the data and returns where they start: with byteSize
     * 1000 and addLength 512 it returns 1000 and byteSize becomes 1512. The resource grows only
     * when the new size passes capacity, to the size DefaultResizeStrategy picks; a negative pick
     * returns -1 and leaves byteSize unchanged.
     */
    private fun resize(addLength: Int): Long {
        val oldSize = metadata.byteSize
        val newSize = oldSize + addLength
        if (newSize > _buffer.capacity) {
            val nextCapacity = DefaultResizeStrategy.getNextCapacity(metadata.headSize, newSize)
            if (nextCapacity < 0) return -1L

            _buffer = res.resize(nextCapacity)
            _snapshotCreator.update()
        }
        metadata.byteSize = newSize
        return oldSize
    }

    /**
     * length only selects the layout. For a chain, the real length is read from the first content
     * slot, and blockCount - 1 links are followed to reach the tail. The whole chain, head to
     * tail, then goes to addToBeGC for the 252-byte size in one call.
     */
    override fun remove(byteOffset: Long, length: Int) {
        if (length > BLOCK_CONTENT_MAX_SIZE) {
            val realLength = _buffer.getInt(byteOffset)
            val blockCount = (realLength + headSize - 1) / BLOCK_CONTENT_MAX_SIZE + 1
            var currentBlockOffset = byteOffset
            for (i in 0 until blockCount - 1) {
                currentBlockOffset = toLongNoNegative(_buffer.getInt(currentBlockOffset - headSize))
            }
            metadata.addToBeGC(_buffer, BLOCK_CONTENT_MAX_SIZE, byteOffset, currentBlockOffset)
        } else {
            metadata.addToBeGC(_buffer, length, byteOffset)
        }
    }

    override fun gc() {
        // Passes _buffer because resize may have replaced the buffer the metadata saw earlier.
        metadata.gc(_buffer)
    }

    companion object {
        /**
         * A block is this many content bytes plus the 4-byte link, 256 bytes in all.
         */
        const val BLOCK_CONTENT_MAX_SIZE = 252

        /**
         * Bytes before a block's content: the link to the next block (or free-list node), and in
         * the first block of a chain also the total length.
         */
        private const val headSize = 4
    }
}
