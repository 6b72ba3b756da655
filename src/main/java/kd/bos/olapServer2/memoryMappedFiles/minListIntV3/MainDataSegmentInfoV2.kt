/*
 * Mutable summary of one segment, holding its value range and byte offset. It is written to and
 * read from the 14-byte record that ImmutableListMainDataSegmentInfoV2 reads.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MainDataSegmentInfoV2(
    var maxValue: Int,
    var minValue: Int,
    var offset: Long,
) {

    constructor() : this(Int.MAX_VALUE, 0, -1)

    fun putToBuffer(target: IByteBuffer, position: Long) {
        // The offset must fit in 48 bits, so the -1 set by the no-argument constructor has to be
        // replaced before writing.
        require(offset and 0xFFFFFFFFFFFFL == offset)
        // putLong writes bytes 0–7 and the max then overwrites bytes 6–7, so this order is needed;
        // reversed, the long would clobber the max.
        target.putLong(position, offset)
        target.putInt(position + 6, maxValue)
        target.putInt(position + 10, minValue)
    }

    fun fillFrom(source: IByteBuffer, position: Long) {
        offset = source.getLong(position) and 0xFFFFFFFFFFFFL
        maxValue = source.getInt(position + 6)
        minValue = source.getInt(position + 10)
    }
}
