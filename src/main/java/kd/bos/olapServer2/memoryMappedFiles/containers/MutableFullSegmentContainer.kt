/*
 * Wraps a resizable buffer resource with no allocation bookkeeping. The content buffer serves as
 * both the mutable and the immutable view, and each resize raises updated so listeners can read
 * contentBuffer again.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableFullSegmentContainer(private val res : IDynamicByteBufferResource) : IMutableFullSegmentContainer
{
    override val updated = EventHandlerList<Any, EventArgs>()

    override val immutableObject: IByteBuffer
        get() = res.contentBuffer

    override val contentBuffer: IByteBuffer
        get() = res.contentBuffer

    override fun resize(minSize: Long) : IByteBuffer
    {
        val buffer = res.resize(minSize)
        // The event fires after the resize, so handlers see the resized buffer.
        updated.invoke(this, EventArgs.Default)
        return buffer
    }
}
