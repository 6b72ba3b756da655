package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

/**
 * Indexed store of SegmentInfoEntry values that can be read, written and released.
 */
interface ISegmentEntryArray {
    operator fun set(index: Long, value:SegmentInfoEntry)
    operator fun get(index: Long) : SegmentInfoEntry
    fun release()
}
