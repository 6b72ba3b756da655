/*
 * Routes buffer reads to per-file read-only segment containers. getBuffer splits a global offset
 * into a file index and an offset within that file. It then picks that file's container and asks
 * it for the buffer at the local offset.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.ByteOffset
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.tools.Res

class ImmutableBigContainer(
        private val containers: Array<IImmutableSegmentContainer?>
): IImmutableSegmentContainer {


    private fun getContainer(fileIndex: Int): IImmutableSegmentContainer {
        val index = fileIndex
        // An index outside the array raises the resource-based out-of-bounds exception, while an
        // empty slot in range raises RuntimeException.
        if (!(0 <= index && index < containers.size)) {
            throw Res.getIndexOutOfBoundsException(Res.commonException_2, fileIndex, containers.size)
        }
        return containers[fileIndex] ?: throw RuntimeException("could not access file at $fileIndex!")
    }


    override fun getBuffer(byteOffset: Long): IByteBuffer {
        val globalByteOffset = ByteOffset(byteOffset)
        val container = getContainer(globalByteOffset.fileIndex.intIndex)
        return container.getBuffer(globalByteOffset.offset)
    }


}
