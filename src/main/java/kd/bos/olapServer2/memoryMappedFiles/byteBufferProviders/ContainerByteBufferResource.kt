/*
 * Backs a growable byte buffer with a segment in a shared container. The segment is identified by
 * an offset that is mirrored into the metadata object. An offset of -1 means nothing is allocated
 * and the empty buffer is used. The first request above the empty buffer's capacity allots a
 * segment, later larger requests resize it, and release frees it and resets the offset to -1.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IRecycle

class ContainerByteBufferResource(
    private val containers: IMutableFixedSegmentSequenceContainer,
    private val metadata: IOffsetMetadata) : IDynamicByteBufferResource, IRecycle {

    private var _offset = metadata.offset
    private var _contentBuffer : IByteBuffer? = null

    override val contentBuffer: IByteBuffer
        get() = mapContentBuffer(0)

    private fun mapContentBuffer(minSize: Long) : IByteBuffer{
        return _contentBuffer?.let { old->
            getOrResize(old,minSize)
        } ?: {
            val currentBuffer = if(_offset == -1L) EmptyByteBuffer else containers.immutableObject.getBuffer(_offset)
            _contentBuffer = currentBuffer
            getOrResize(currentBuffer,minSize)
        }()
    }

    private fun getOrResize(oldBuffer : IByteBuffer,minSize: Long): IByteBuffer{
        if(oldBuffer.capacity>=minSize)
            return  oldBuffer
        // An empty buffer has no segment to resize, so a fresh segment is allotted instead.
        val newOffset = if(oldBuffer==EmptyByteBuffer){
            containers.allot(minSize)
        }else{
            containers.resize(_offset, minSize)
        }
        _offset=newOffset
        metadata.offset=newOffset
        val newBuffer = containers.immutableObject.getBuffer(newOffset)
        _contentBuffer = newBuffer
        return newBuffer
    }

    fun release() {
        containers.release(_offset)
        _offset=-1
        metadata.offset=-1
        _contentBuffer = null
    }

    override fun resize(minSize: Long): IByteBuffer {
        return mapContentBuffer(minSize)
    }

    override fun gc() {
        containers.gc()
    }
}
