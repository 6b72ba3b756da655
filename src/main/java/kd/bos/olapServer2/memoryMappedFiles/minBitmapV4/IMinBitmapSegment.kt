package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

/**
 * One stored segment of 256 longs. fill writes the dirty longs of values into the segment's
 * buffer; get reads long index (0..255) back.
 */
interface IMinBitmapSegment {

    fun fill(values: LongArray, dirtyFlags: BitSet)

    operator fun get(index: Long): Long
}
