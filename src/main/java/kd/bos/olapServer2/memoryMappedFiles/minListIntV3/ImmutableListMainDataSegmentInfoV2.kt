/*
 * Reads segment summaries stored as 14-byte records, the layout MainDataSegmentInfoV2.putToBuffer
 * writes: offset at +0, max at +6, min at +10. count is read from the metadata once, at
 * construction.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

//每段信息占14字节：6字节offset、4字节最大值、4字节最小值
class ImmutableListMainDataSegmentInfoV2(
    metadata: IListMetadata,
    res: IDynamicByteBufferResource
) : IImmutableListMainDataSegmentInfoV2 {

    private val _buffer: IByteBuffer = res.contentBuffer

    override val count = metadata.count

    override fun getSegmentMaxValue(index: Long): Int {
        // Example: record 2 starts at byte 28, so its max is at 28 + 6 = 34.
        return _buffer.getInt(index * 14 + 3 * 2)
    }

    override fun getSegmentMinValue(index: Long): Int {
        return _buffer.getInt(index * 14 + 3 * 2 + 4)
    }

    override fun getSegmentOffset(index: Long): Long {
        // Reads 8 bytes at the record start and keeps only 48 bits, the offset width that
        // putToBuffer's require allows.
        return _buffer.getLong(index * 14) and 0xFFFFFFFFFFFFL
    }
}
