package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.dataEntities.DynamicSizeRangeCollection
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.tools.Res

/**
 * Non-negative ints stored in ranges of growing width: 1 byte from index 0, then 2, 3 (little
 * endian) and 4 bytes from the starts that metadata records.
 */
open class ImmutableListDynamicInt(protected val metadata: IDynamicIntMetadata, protected val res: IDynamicByteBufferResource) : IImmutableListInt {

    protected var _count: Long = metadata.count

    protected var _buffer: IByteBuffer = res.contentBuffer

    /**
     * An empty list has no range yet: the first add opens the one that fits its value.
     */
    protected val ranges = DynamicSizeRangeCollection().also {
        if (_count > 0) it.build(metadata.twoByteStart, metadata.threeByteStart, metadata.fourByteStart)
    }

    /**
     * Scratch bytes for three-byte elements.
     */
    protected val _bytes = ByteArray(4)

    override val count: Long
        get() = _count

    override fun get(index: Long): Int {
        require(index in 0 until _count) { "index($index) out of range(0 ~ $_count)" }
        val range = ranges.getRange(index)
        val pos = range.getElementPosition(index)
        val buffer = _buffer
        return when (range.elementByteSize) {
            1 -> buffer.getByte(pos).toInt() and 0xFF
            2 -> buffer.getShort(pos).toInt() and 0xFFFF
            3 -> (buffer.getByte(pos).toInt() and 0xFF) or
                    ((buffer.getByte(pos + 1).toInt() and 0xFF) shl 8) or
                    ((buffer.getByte(pos + 2).toInt() and 0xFF) shl 16)
            4 -> buffer.getInt(pos)
            else -> throw Res.getRuntimeException(Res.commonException_4)
        }
    }
}
