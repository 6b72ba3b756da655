/*
 * Holds one segment's index, occupied range and data offset. It packs them into a 12-byte record
 * of a 4-byte segmentIndex and one packed long, and fillFrom unpacks that record again.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinSegmentInfoEntry(
    var segmentIndex: Long,
    var frontEmptyCount: Int,
    var validCount: Int,
    var offset: Long
) {
    /**
     * A segmentIndex and offset of -1 mark an entry holding no segment; fillToEmpty resets to the
     * same state.
     */
    constructor() : this(-1L, 0, 0, -1L)

    fun fillFrom(segmentIndex: Long, segmentInfo: Long) {
        this.segmentIndex = segmentIndex
        this.frontEmptyCount = (segmentInfo ushr 56).toInt()
        // validCount is stored minus one so that 1..256 fits a byte, e.g. stored 9 reads back as
        // 10; frontEmptyCount must stay within 0..255 and offset below 2^40.
        this.validCount = ((segmentInfo ushr 48) and 0xffL).toInt() + 1
        this.offset = segmentInfo and 0xffffffffffL
    }

    fun putToBuffer(target: IByteBuffer, position: Long) {
        target.putInt(position, segmentIndex.toIntNoNegative())
        // top byte: frontEmptyCount, next byte: validCount - 1, low 40 bits: offset
        val segmentInfo = (offset or
                (frontEmptyCount.toLong() shl 56) or
                ((validCount - 1).toLong() shl 48))
        // For example, frontEmptyCount 3, validCount 10 and offset 0x1000 pack to
        // 0x0309000000001000.
        target.putLong(position + 4, segmentInfo)
    }

    fun fillFrom(source: IByteBuffer, position: Long) {
        val realPosition = position
        val segmentIndex = source.getInt(realPosition)
        val segmentInfo = source.getLong(realPosition + 4)
        fillFrom(segmentIndex.toLong(), segmentInfo)
    }

    fun fillToEmpty() {
        this.segmentIndex = -1L
        this.frontEmptyCount = 0
        this.validCount = 0
        this.offset = -1L
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MinSegmentInfoEntry) return false

        return segmentIndex == other.segmentIndex && frontEmptyCount == other.frontEmptyCount && validCount == other.validCount && offset == other.offset
    }

    override fun hashCode(): Int {
        // The hash is accumulated as a Long and truncated to Int at the end.
        var result = 31 + segmentIndex
        result = 31 * result + frontEmptyCount
        result = 31 * result + validCount
        result = 31 * result + offset
        return result.toInt()
    }
}
