package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

/**
 * The segment infos of a bitmap, ordered by segment index. An inner index is a position in this
 * list; a segment info packs the front empty count, valid count and offset of the segment.
 */
interface IImmutableListSegmentInfo {

    fun getCount(): Long

    fun getSegmentIndex(innerIndex: Long): Long

    fun getSegmentInfo(innerIndex: Long): Long

    /**
     * The inner index of segmentIndex, or -(insertion point) - 1 when the segment has no info.
     */
    fun getRealIndex(segmentIndex: Long): Long
}
