/*
 * Read-only, per-segment access to the maximum value, minimum value and byte offset, plus the
 * number of segments.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

interface IImmutableListMainDataSegmentInfoV2 {

    fun getSegmentMaxValue(index: Long): Int

    fun getSegmentMinValue(index: Long): Int

    fun getSegmentOffset(index: Long): Long

    val count: Long
}
