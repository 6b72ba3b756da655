/*
 * Wraps a BitSetEx as an AbstractMatchBitmap that can be combined with the EmptyBitmap and
 * FullBitmap values. Both and and or first short-circuit against those two values. Against another
 * bitset bitmap, they combine a clone of this bitmap's bits with the other's bits. Any other
 * bitmap kind throws NotSupportedException.
 */
package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.collections.BitSetEx
import kd.bos.olapServer2.common.NotSupportedException

object StandardMatchBitmap {
    fun create(bitMap: BitSetEx): AbstractMatchBitmap {
        return MatchBitmap(bitMap)
    }

    private class MatchBitmap(val bitMap: BitSetEx) : AbstractMatchBitmap() {

        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when {
                other == EmptyBitmap -> EmptyBitmap
                // FullBitmap is the identity for and, so this instance itself is returned.
                other == FullBitmap -> this
                other is MatchBitmap -> {
                    val andResult = bitMap.clone()
                    andResult.and(other.bitMap)
                    // An empty intersection collapses to the shared EmptyBitmap, so callers can
                    // spot a no-match by comparing to it.
                    if (andResult.isEmpty()) EmptyBitmap else MatchBitmap(andResult)
                }
                else -> throw NotSupportedException()
            }
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when {
                other == EmptyBitmap -> this
                other == FullBitmap -> FullBitmap
                other is MatchBitmap -> {
                    val andResult = bitMap.clone()
                    andResult.or(other.bitMap)
                    // Unlike and, the result is never collapsed to FullBitmap or EmptyBitmap,
                    // whatever bits end up set.
                    MatchBitmap(andResult)
                }
                else -> throw NotSupportedException()
            }
        }

        override fun isMark(index: Int) = bitMap.get(index)
        override fun nextSetBit(fromIndex: Int): Int = bitMap.nextSetBit(fromIndex)
        override val matchBitmapType: MatchBitmapType get() = MatchBitmapType.Match
        override fun toString(): String = "MatchBitmap $bitMap"
    }
}
