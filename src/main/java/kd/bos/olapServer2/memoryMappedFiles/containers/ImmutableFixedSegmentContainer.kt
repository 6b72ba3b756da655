package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Snapshot of a fixed segment container: the segment at byteOffset is the page that starts there.
 */
class ImmutableFixedSegmentContainer(private val buffer: IByteBuffer, private val pageByteSize: Long) : IImmutableSegmentContainer {

    override fun getBuffer(byteOffset: Long): IByteBuffer {
        require(byteOffset >= 0 && byteOffset % pageByteSize == 0L) { "byteOffset: $byteOffset, pageByteSize: $pageByteSize" }
        return buffer.slice(byteOffset, pageByteSize)
    }
}
