package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

/**
 * A bitmap written segment by segment: update stores the 256 longs of the segment that starts at
 * index (a multiple of 256); dirtyFlags marks the longs that hold data.
 */
interface IMinMutableBitmap {

    fun update(index: Long, values: LongArray, dirtyFlags: BitSet)
}
