/*
 * Hands out consecutive, non-overlapping row ranges of a fixed segment length over a total count,
 * so several workers can split one scan by calling nextRange concurrently. A single atomic counter
 * is the only shared state. The companion exposes the default segment length and the small-cube
 * row threshold as read-write properties backed by configuration items.
 */
package kd.bos.olapServer2.query

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.common.OlapConfigItem

class Spliterator(val count: Long, private val segmentLength: Long) {
    private val _usedCount = AtomicLong()

    init {
        require(count >= 0)
        require(segmentLength > 0)
    }

    fun nextRange(): Range {
        // Claiming the segment atomically means no two callers get the same start. With count 10
        // and segmentLength 4, successive calls give starts 0, 4 and 8 (the last with length 2),
        // then empty.
        val end = _usedCount.addAndGet(segmentLength)
        val start = end - segmentLength
        return if (start >= count)
            Range.empty
        else if (end <= count && end >= 0)
            Range(start, segmentLength)
        else if (start < 0)
            Range.empty
        else
            Range(start, count - start)
    }

    companion object {
        internal val defaultSegmentLengthConfigItem = OlapConfigItem.OlapConfigLongTypeItem(
            "Query_SpliteratorLength", 65536, 256, Long.MAX_VALUE
        )

        internal val smallCubeThresholdConfigItem = OlapConfigItem.OlapConfigLongTypeItem(
            "Query_SmallCubeThreshold", 100000, 1, Long.MAX_VALUE
        )

        /**
         * Reads and writes go straight to the shared configuration item, so setting this changes
         * the value every later reader sees.
         */
        var defaultSegmentLength: Long
            get() = defaultSegmentLengthConfigItem.value
            set(value) {
                defaultSegmentLengthConfigItem.value = value
            }

        /**
         * 单个SmallCube中最大记录数。
         */
        var maxBatchLockLoadRowCount: Long
            get() = smallCubeThresholdConfigItem.value
            set(value) {
                smallCubeThresholdConfigItem.value = value
            }
    }
}
