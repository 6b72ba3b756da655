/*
 * Reads across several containers: ByteOffset splits a global offset into a file index, which
 * picks the container, and an offset within that file.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.common.ByteOffset
import kd.bos.olapServer2.common.FileIndex

internal class ImmutableBigHeapByteContainer(
    private val containers: Array<IImmutableHeapByteContainer?>
) : IImmutableHeapByteContainer {

    /**
     * An out-of-range index fails the require check, and a null slot throws.
     */
    private fun getContainer(fileIndex: Int): IImmutableHeapByteContainer {
        require(fileIndex in containers.indices)
        return containers[fileIndex] ?: throw RuntimeException("could not access file at $fileIndex!")
    }

    override fun get(offset: Long, len: Int, ctx: EncodeContext) {
        val globalByteOffset = ByteOffset(offset)
        getContainer(globalByteOffset.fileIndex.intIndex).get(globalByteOffset.offset, len, ctx)
    }
}
