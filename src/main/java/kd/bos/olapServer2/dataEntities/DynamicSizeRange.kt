/*
 * Maps a half-open index range [start, end) to bytes beginning at offset position, each element
 * taking elementByteSize bytes.
 */
package kd.bos.olapServer2.dataEntities

open class DynamicSizeRange(val start: Long, length: Long, val elementByteSize: Int, val position: Long) {
    init {
        require(start >= 0)
        require(length > 0)
        require(elementByteSize > 0)
        require(position >= 0)
    }

    // An overflowing end makes the range open-ended
    val end = if (length == Long.MAX_VALUE || start + length < 0) Long.MAX_VALUE else start + length

    val length: Long get() = end - start

    fun include(index: Long): Boolean = index < this.end && this.start <= index

    /**
     * Example: with start 100, position 400 and two-byte elements, index 105 lies at byte 410.
     */
    fun getElementPosition(index: Long): Long = this.position + (index - this.start) * this.elementByteSize
}
