/*
 * Pairs a segment's offset with its default-value count; the shared default entry uses
 * INVALID_OFFSET, all 48 offset bits set, with count 256.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

class SegmentInfoEntry(
    val offset: Long,
    val defaultValueCount: Int,
) {

    companion object {
        const val INVALID_OFFSET = (1L shl 48) - 1L
        private val Default = SegmentInfoEntry(INVALID_OFFSET, 256)

        val default get(): SegmentInfoEntry = Default
    }
}
