/*
 * Stores SegmentInfoEntry values as packed 8-byte longs in a growable byte-buffer resource, and
 * reads them back through an ImmutableSegmentEntryArray built over the same resource. set grows
 * the buffer when the index lies past its capacity, fills the new bytes with -1, then writes the
 * entry. Reads go through reader, which is rebuilt after every resize.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import kd.bos.olapServer2.collections.IMutableArray
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IRecycle

class MutableSegmentEntryArray(private val res: ContainerByteBufferResource) :
    IMutableArray<SegmentInfoEntry> {

    private var reader = ImmutableSegmentEntryArray(res)
    private var buffer: IByteBuffer = res.contentBuffer


    override fun get(index: Long): SegmentInfoEntry {
        return reader.get(index)
    }

    override val length: Long get() = reader.length

    override fun set(index: Long, value: SegmentInfoEntry) {
        // Each entry takes 8 bytes, so writing index 3 needs a capacity of at least 32.
        val minCapacity = (index + 1) * 8

        if (buffer.capacity < minCapacity) {
            val oldCapacity = buffer.capacity
            buffer = res.resize(getNextCapacity(minCapacity))
            // resize hands back a new buffer, so the reader is built again from res to read the
            // resized storage.
            reader = ImmutableSegmentEntryArray(res)

            //把新增加的空间都填充为-1
            buffer.fill(oldCapacity, buffer.capacity - oldCapacity, -1)
            (res as? IRecycle)?.gc()
        }

        val position = index * 8

        require(value.defaultValueCount in 0..<256)
        // The count goes in bits 48 and up, limited to 0..255 by the require; the offset fills the
        // low 48 bits. Example: count 2, offset 100 gives 0x0002_0000_0000_0064.
        val segmentInfo = (value.defaultValueCount.toLong() shl 48) or value.offset

        buffer.putLong(position, segmentInfo)
    }

    private fun getNextCapacity(minCapacity: Long): Long {
        // Below 16384 bytes the buffer grows to exactly the needed size; from there it adds 16380
        // bytes of headroom, e.g. 16384 becomes 32764.
        return if (minCapacity < 16384) minCapacity else minCapacity + 16384 - 4
    }

}
