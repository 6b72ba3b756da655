package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Snapshot of an unfixed segment container: the segment's byte size is stored just before
 * byteOffset.
 */
class ImmutableUnFixedSegmentContainer(
    private val buffer: IByteBuffer,
    private val lengthOperator: LengthOperator
) : IImmutableSegmentContainer {

    override fun getBuffer(byteOffset: Long): IByteBuffer {
        val length = lengthOperator.get(buffer, byteOffset - lengthOperator.byteSize)
        return buffer.slice(byteOffset, length)
    }
}
