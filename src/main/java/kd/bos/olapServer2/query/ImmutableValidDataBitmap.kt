/*
 * Turns an invalid-row bitmap into a valid-row view by inverting each word, then clears bits
 * beyond rowCount in the last word and returns zero for later words.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.common.toIntNoNegative

class ImmutableValidDataBitmap(
    private val rowCount: Long,
    private val invalidBitmap: IImmutableBitmap
) : IImmutableBitmap {
    private val remBitCount: Int;
    private val lastLongIndex: Long;

    init {
        require(rowCount >= 0);
        remBitCount = (rowCount % 64).toIntNoNegative();
        lastLongIndex = rowCount.bitCountToLongCount() - 1;
    }

    override fun get(index: Long): Long {
        if (rowCount == 0L) return 0
        return when {
            index < lastLongIndex -> {
                // Inversion sets a bit for each row not marked invalid.
                invalidBitmap[index].inv()
            }
            // Inverting turns the unused high bits of the last word into ones, so the mask must be
            // applied after inv, not before it.
            index == lastLongIndex -> {
                // keep only the bits of the last word that lie within rowCount
                val maskLong = if (remBitCount == 0) -1 else (1L shl remBitCount) - 1;
                maskLong and invalidBitmap[index].inv();
            }
            else -> 0L
        }
    }

}
