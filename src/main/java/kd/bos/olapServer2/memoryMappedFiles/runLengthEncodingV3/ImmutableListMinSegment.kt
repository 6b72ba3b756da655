/*
 * Keeps one reusable reader per segment type and points it at the most recently requested segment
 * offset, so repeated lookups in the same segment skip switching. switchSegment decodes an offset
 * in one of two ways. If its high 32 bits equal 0xFFFF, no buffer is read; type 0 is used and the
 * low 32 bits go to initSpecialValue. Otherwise the container supplies a buffer whose first byte
 * chooses one of 17 types. Readers are shared and re-pointed, so a returned segment reflects only
 * the last switch.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.tools.Res

/**
 * 该类主要用于 ImmutableRunLengthListInt 等
 * 需要段对象来返回数据的索引,
 * 复用段对象可以降低对象创建的次数
 *
 */
internal class ImmutableListMinSegment(private val containers: IImmutableSegmentContainer) {

    /**
     * Starts at -1 so that the first lookup switches unless -1 itself is requested.
     */
    @JvmField
    var _lastOffset: Long = -1

    /**
     * Placeholder until the first switch.
     */
    @JvmField
    var _lastMinSegment: AbstractMinSegment = MinSegmentRKByteV2.MinSegmentRKByte0V2()

    private val _segmentTypes: Array<AbstractMinSegment> = createSegmentTypes()

    /**
     * Fast path: switches only when the offset differs from the last one.
     */
    inline fun getSegment(offset: Long): AbstractMinSegment {
        if (_lastOffset != offset) {
            switchSegment(offset)
        }
        return _lastMinSegment
    }

    fun switchSegment(offset: Long) {
        val offsetHight = offset shr 32
        val segmentType: Int
        val buffer: IByteBuffer
        // Example: for offset 0x0000FFFF_00000007, shifting right by 32 gives 0xFFFF, so type 0 is
        // used with special value 7.
        if (offsetHight == 0xFFFFL) {
            buffer = EmptyByteBuffer
            segmentType = 0
        } else {
            buffer = containers.getBuffer(offset)
            segmentType = toIntNoNegative(buffer.getByte(0L))
        }

        // A type byte outside 0–16 throws, reporting the type and the table size.
        if (segmentType !in _segmentTypes.indices) {
            throw Res.getRuntimeException(
                    Res.format(Res.immutableRunLengthListInt_1, segmentType, _segmentTypes.size))
        }

        val segment = _segmentTypes[segmentType]
        // The type 0 reader takes its value from the offset instead of the buffer.
        if (segment is MinSegmentRKByteV2.MinSegmentRKByte0V2) {
            segment.initSpecialValue(offset.toInt())
        } else {
            segment.switchSegment(buffer)
        }
        _lastMinSegment = segment
        _lastOffset = offset
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private fun createSegmentTypes(): Array<AbstractMinSegment> =
                arrayOfNulls<AbstractMinSegment?>(17).apply {
                    this[0] = MinSegmentRKByteV2.MinSegmentRKByte0V2()
                    this[1] = MinSegmentRKByte(ByteSizeTypes.Byte1)
                    this[2] = MinSegmentRKByte(ByteSizeTypes.Byte2)
                    this[3] = MinSegmentRKByte(ByteSizeTypes.Byte3)
                    this[4] = MinSegmentRKByte(ByteSizeTypes.Byte4)
                    this[5] = MinSegmentDKByte(ByteSizeTypes.Byte1, 1)
                    this[6] = MinSegmentDKByte(ByteSizeTypes.Byte2, 1)
                    this[7] = MinSegmentDKByte(ByteSizeTypes.Byte3, 1)
                    this[8] = MinSegmentDKByte(ByteSizeTypes.Byte4, 1)
                    this[9] = MinSegmentRKByteV2(ByteSizeTypes.Byte1)
                    this[10] = MinSegmentRKByteV2(ByteSizeTypes.Byte2)
                    this[11] = MinSegmentRKByteV2(ByteSizeTypes.Byte3)
                    this[12] = MinSegmentRKByteV2(ByteSizeTypes.Byte4)
                    this[13] = MinSegmentDKByteV2.minSegmentDKByte1V2()
                    this[14] = MinSegmentDKByteV2.minSegmentDKByte2V2()
                    this[15] = MinSegmentDKByteV2.minSegmentDKByte3V2()
                    this[16] = MinSegmentDKByteV2.minSegmentDKByte4V2()
        } as Array<AbstractMinSegment>
    }
}
