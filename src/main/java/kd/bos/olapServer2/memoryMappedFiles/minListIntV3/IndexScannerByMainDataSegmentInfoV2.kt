/*
 * Tells which index ranges can be skipped for a value filter from minValue to maxValue, using
 * per-segment min and max summaries. Each summary covers 1024 indexes, since an index's segment is
 * index ushr 10. A segment counts as empty when its value range does not overlap the filter. Both
 * count methods walk forward from the index's segment and stop at the first segment of the other
 * kind.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IIndexScanner

class IndexScannerByMainDataSegmentInfoV2(
    private val maxValue: Int,
    private val minValue: Int,
    private val segmentInfos: IImmutableListMainDataSegmentInfoV2
) : IIndexScanner {
    //最后10个bit表示段内的索引，前面的表示段的索引
    //段内索引，即 index and 0x3FF
    private fun getSegmentIndex(index: Long): Long {
        return index ushr 10;
    }

    override fun isEmptyValue(index: Long): Boolean {
        return isEmptySegment(getSegmentIndex(index))
    }

    private fun isEmptySegment(segmentIndex: Long): Boolean {
        // Example: for filter 10..20, a segment with max 5 or min 25 is empty, while one spanning
        // 8..12 is not.
        return segmentInfos.getSegmentMaxValue(segmentIndex) < minValue || segmentInfos.getSegmentMinValue(segmentIndex) > maxValue
    }

    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        val startSegmentIndex = getSegmentIndex(index)
        // The scan runs through the segment holding index + maxEmptyCount, so every index in the
        // asked-for span is covered.
        val endSegmentIndex = getSegmentIndex(index + maxEmptyCount)
        for (i in startSegmentIndex..endSegmentIndex) {
            if (!isEmptySegment(i)) {
                // Distance from index to the start of segment i. Example: index 1030 is position 6
                // of segment 1, and the first non-empty segment is 3, giving (2 shl 10) - 6 =
                // 2042. The result is capped at maxEmptyCount, and it is 0 when the index's own
                // segment is non-empty.
                return Math.min(maxEmptyCount,
                        Math.max(0, (i - startSegmentIndex shl 10) - (index and 0x3FF)))
            }
        }
        return maxEmptyCount
    }

    override fun getNextValidCount(index: Long, minValidCount: Long): Long {
        val startSegmentIndex = getSegmentIndex(index)
        val endSegmentIndex = getSegmentIndex(index + minValidCount)
        for (i in startSegmentIndex..endSegmentIndex) {
            if (isEmptySegment(i)) {
                // Same arithmetic as the empty scan, but it measures how far non-empty segments
                // run before the first empty one.
                return Math.min(minValidCount,
                        Math.max(0, (i - startSegmentIndex shl 10) - (index and 0x3FF)))
            }
        }
        return minValidCount
    }

    override fun getNextValidCount(index: Long): Long {
        return super.getNextValidCount(index)
    }
}
