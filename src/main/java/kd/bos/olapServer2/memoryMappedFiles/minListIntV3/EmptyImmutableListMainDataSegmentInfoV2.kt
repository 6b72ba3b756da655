/*
 * Segment info list with count 0 whose per-segment getters all throw RuntimeException, so callers
 * must check count before indexing.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

object EmptyImmutableListMainDataSegmentInfoV2 : IImmutableListMainDataSegmentInfoV2 {

    override fun getSegmentMaxValue(index: Long): Int {
        throw RuntimeException()
    }

    override fun getSegmentMinValue(index: Long): Int {
        throw RuntimeException()
    }

    override fun getSegmentOffset(index: Long): Long {
        throw RuntimeException()
    }

    override val count: Long = 0
}
