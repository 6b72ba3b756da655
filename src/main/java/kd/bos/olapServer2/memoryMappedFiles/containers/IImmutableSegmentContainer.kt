package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Read access to the segments of a container: the buffer of the segment at byteOffset.
 */
interface IImmutableSegmentContainer {

    fun getBuffer(byteOffset: Long): IByteBuffer
}
