/*
 * Wraps a row-valid bitmap so no bit at or beyond rowCount is reported: earlier words pass
 * through, the last word is masked, later words read zero.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.common.toIntNoNegative

class ImmutableRowValidBitmap(
    private val rowCount: Long,
    private val rowValidBitmap: IImmutableBitmap
) : IImmutableBitmap {
    private val remBitCount: Int;
    private val lastLongIndex: Long;

    init {
        require(rowCount >= 0);
        // With rowCount 130, remBitCount is 2, so the last word is masked with 0b11; a multiple of
        // 64 gives 0, and the mask keeps all bits.
        remBitCount = (rowCount % 64).toIntNoNegative();
        lastLongIndex = rowCount.bitCountToLongCount() - 1;
    }

    override fun get(index: Long): Long {
        // An empty row set reads as zero at every index.
        if (rowCount == 0L) return 0
        return when {
            index < lastLongIndex -> {
                rowValidBitmap[index]
            }
            index == lastLongIndex -> {
                // keep only the bits of the last word that lie within rowCount
                val maskLong = if (remBitCount == 0) -1 else (1L shl remBitCount) - 1;
                maskLong and rowValidBitmap[index];
            }
            else -> 0L
        }
    }
}
