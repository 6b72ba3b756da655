package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Snapshot of a fixed segment sequence container. A segment is a run of pages whose page count
 * is stored just before byteOffset; its buffer is the run without that prefix.
 */
class ImmutableFixedSegmentSequenceContainer(
    private val buffer: IByteBuffer,
    private val lengthOperator: LengthOperator,
    private val pageByteSize: Long
) : IImmutableSegmentContainer {

    override fun getBuffer(byteOffset: Long): IByteBuffer {
        val pageOffset = byteOffset - lengthOperator.byteSize
        require(pageOffset >= 0 && pageOffset % pageByteSize == 0L) { "byteOffset: $byteOffset, pageByteSize: $pageByteSize" }
        val pageCount = lengthOperator.get(buffer, pageOffset)
        return buffer.slice(byteOffset, pageCount * pageByteSize - lengthOperator.byteSize)
    }
}
