/*
 * Packs a row range into one Long, with the offset in the low 32 bits and the size in the next 24
 * bits. The bounds checks run only when tracing is enabled.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.common.DebugContext

@JvmInline
internal value class MemberAggDependencyMappingRange(val raw: Long) {
    companion object {
        fun create(offset: Int, size: Int): MemberAggDependencyMappingRange {
            if (DebugContext.traceEnabled) {
                require(offset >= 0) { "offset($offset) >= 0" }
            }
            if (DebugContext.traceEnabled) {
                require(size in 1..0xffffff) { "size($size) in 1..0xffffff" }
            }
            // Example: offset 5 and size 3 give raw 0x0000_0003_0000_0005.
            return MemberAggDependencyMappingRange(offset.toLong() or (size.toLong() shl 32))
        }
    }

    /**
     * The packed form, as kept in LongArray tables.
     */
    val value: Long get() = raw
    val offset: Int get() = raw.toInt()
    val size: Int get() = (raw ushr 32).toInt() and 0xffffff
}
