/*
 * Keeps, in a file header, a byte size and one free-list head per node length from 7 to 252, slot
 * index being length minus 7. Freed nodes are chained by writing the previous head as a 4-byte int
 * just before the node's end offset in the content buffer. With directGC each free goes straight
 * to the header. Otherwise frees collect in cached heads, and `firstToBeGCNodes` remembers the
 * tail of each pending chain. `gc` later links that tail to the header's current head and
 * publishes the cached head.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.memoryMappedFiles.AbstractHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class HeapByteMetadata(headBuffer: IByteBuffer, headItems: HeapByteHeadFieldCollection, private val directGC: Boolean) :
    AbstractMetadata<HeapByteMetadata.HeapByteHeadFieldCollection>(headBuffer, headItems) {

    /**
     * The head area holds the byte size, then 253 longs of free-list heads.
     */
    class HeapByteHeadFieldCollection(builder: HeadFieldCollectionBuilder) : AbstractHeadFieldCollection(builder) {
        val byteSizeField = builder.addLong()
        val GCedNodeField = builder.add(253 * 8)

        override val lastField: FileHeadField get() = GCedNodeField
    }

    /**
     * 将`toBeGCedHeadNodes`缓存起来，加快gc过程
     */
    private val toBeGCedHeadNodes :LongArray = LongArray(253) { headBuffer.getLong(headItems.GCedNodeField.offset + it * 8) }

    /**
     * Per slot, the end offset of the first node freed since the last gc, which is the tail of the
     * pending chain; 0 means nothing pending.
     */
    private val firstToBeGCNodes: LongArray = LongArray(253)

    var byteSize: Long
        get() = headBuffer.getLong(headItems.byteSizeField.offset)
        set(value){
            headBuffer.putLong(headItems.byteSizeField.offset, value)
        }

    val headSize: Long = headBuffer.capacity

    fun addToBeGC(contentBuffer: IByteBuffer, length: Int, offset: Long) {
        // Offset must be positive because 0 marks an empty or absent node.
        require(7 <= length && length < 253 && offset > 0)
        addToBeGCCore(contentBuffer, length, offset, offset)
    }

    /**
     * 起止偏移不同的节点，只接受长度为252的块
     */
    fun addToBeGC(contentBuffer: IByteBuffer, length: Int, startOffset: Long, endOffset: Long) {
        require(length == 252)
        addToBeGCCore(contentBuffer, length, startOffset, endOffset)
    }

    /**
     * Pushes a node or a whole chain of blocks onto the list for its length. For a chain, only the
     * link at endOffset minus 4 is rewritten, so the links inside the chain stay as they are.
     */
    private fun addToBeGCCore(contentBuffer: IByteBuffer, length: Int, startOffset: Long, endOffset: Long) {
        val index = length - 7
        if (directGC) {
            contentBuffer.putInt(endOffset - 4, headBuffer.getLong(headItems.GCedNodeField.offset + index * 8).toInt())
            headBuffer.putLong(headItems.GCedNodeField.offset + index * 8, startOffset)
        } else {
            // This link may point to a stale cached head, but the first pending node's link is
            // rewritten by gc or setGCedHeadNode.
            contentBuffer.putInt(endOffset - 4, toBeGCedHeadNodes[index].toInt())
            toBeGCedHeadNodes[index] = startOffset
            if (firstToBeGCNodes[index] == 0L) {
                firstToBeGCNodes[index] = endOffset
            }
        }
    }

    fun getGCedHeadNode(length: Int): Long {
        require(7 <= length && length < 253);
        return headBuffer.getLong(headItems.GCedNodeField.offset + (length - 7) * 8);
    }

    /**
     * Used when the header head changes, for example after a node is taken from the list.
     */
    fun setGCedHeadNode(contentBuffer: IByteBuffer, length: Int, offset: Long) {
        require(7 <= length && length < 253 && offset >= 0)
        val index = length - 7
        headBuffer.putLong(headItems.GCedNodeField.offset + (length - 7) * 8, offset);
        // Keeps the pending chain's tail pointing at the live header head, so a later gc does not
        // lose nodes.
        if(firstToBeGCNodes[index] != 0L){
            contentBuffer.putInt(firstToBeGCNodes[index] - 4, offset.toInt());

        }
    }

    /**
     * Example for slot 0: with header head H, freeing A and then B gives B→A→stale and first=A's
     * end; gc writes H into A's link, then sets the header to B.
     */
    fun gc(contentBuffer: IByteBuffer) {
        if (directGC) return
        for (i in 7 until 253) {
            val index = i - 7
            if (firstToBeGCNodes[index] != 0L) {
                contentBuffer.putInt(
                    firstToBeGCNodes[index] - 4,
                    getGCedHeadNode(i).toInt()
                )
                // This must be cleared before setGCedHeadNode, or that call would overwrite A's
                // link with B and create a cycle.
                firstToBeGCNodes[index] = 0
                setGCedHeadNode(contentBuffer, i, toBeGCedHeadNodes[index])
            }
        }
    }

}
