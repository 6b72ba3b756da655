/*
 * Builds match bitmaps backed by a DimensionFilter member set and combines them with the full and
 * empty constants. MatchBitmap holds an explicit set, while StoredFullBitmapT holds an optional
 * set where null means no explicit members. The and/or results are computed on clones of the
 * filters, so the operands' filters are not modified. Unsupported combinations throw
 * NotSupportedException. The onlyOne and cloneBitSet extensions read the filter back out of either
 * kind.
 */
package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter

internal object DynamicCalcMatchBitmap {
    fun create(bitMap: DimensionFilter): AbstractMatchBitmap = MatchBitmap(bitMap)
    /**
     * This shared instance has no filter, so isMark on it is false for every index.
     */
    val storedFullBitmap: AbstractMatchBitmap = StoredFullBitmapT(null)

    val AbstractMatchBitmap.onlyOne: Member?
        get() {
            // Only the two filter-backed kinds yield a filter. The constants give null, so onlyOne
            // is null for them.
            val filter: DimensionFilter? = when(this){
                is MatchBitmap -> this.bitMap
                is StoredFullBitmapT -> this.bitMap
                else -> null
            }
            return filter?.onlyOneMember()
        }

    fun AbstractMatchBitmap.cloneBitSet(): DimensionFilter? {
        // FullBitmap and EmptyBitmap have no filter to clone and throw. A StoredFullBitmapT
        // without a filter gives null.
        return when (this) {
            is MatchBitmap -> this.bitMap.cloneWithoutFrozen()
            is StoredFullBitmapT -> this.bitMap?.cloneWithoutFrozen()
            else -> throw NotSupportedException()
        }
    }

    private class MatchBitmap(val bitMap: DimensionFilter) : AbstractMatchBitmap() {
        override val matchBitmapType: MatchBitmapType
            get() = MatchBitmapType.Match

        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            when (other) {
                EmptyBitmap -> {
                    return EmptyBitmap
                }
                FullBitmap -> {
                    return this
                }
                is MatchBitmap -> {
                    // An empty intersection collapses to EmptyBitmap, so later and/or calls hit
                    // the constant shortcuts.
                    val result = andMembers(this.bitMap, other.bitMap)
                    return if (result.members.isEmpty()) {
                        EmptyBitmap
                    } else {
                        MatchBitmap(result)
                    }
                }
                is StoredFullBitmapT -> {
                    // Against a stored-full bitmap, the explicit set is kept unchanged. This
                    // matches StoredFullBitmapT.and, which returns the MatchBitmap side.
                    return this
                }
                else -> {
                    throw NotSupportedException()
                }
            }
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            when (other) {
                EmptyBitmap -> {
                    return this
                }
                FullBitmap -> {
                    return FullBitmap
                }
                is MatchBitmap -> {
                    val result = orMembers(this.bitMap, other.bitMap)
                    return MatchBitmap(result)
                }
                is StoredFullBitmapT -> {
                    // A union with a stored-full bitmap yields a stored-full bitmap, carrying this
                    // set when the other side has none.
                    return orStoredFullBitmap(other, this)
                }
                else -> {
                    throw NotSupportedException()
                }
            }
        }

        override fun nextSetBit(fromIndex: Int): Int {
            // Only isMark is supported for lookups; scanning for the next set bit throws.
            throw NotSupportedException()
        }

        override fun isMark(index: Int): Boolean = this.bitMap.match(index)

        override fun toString(): String = "MatchBitmap $bitMap"
    }

    private class StoredFullBitmapT(val bitMap: DimensionFilter?) : AbstractMatchBitmap() {
        override val matchBitmapType: MatchBitmapType
            get() = MatchBitmapType.StoredFull

        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when (other) {
                EmptyBitmap -> {
                    EmptyBitmap
                }
                FullBitmap -> {
                    this
                }
                is StoredFullBitmapT -> {
                    andStoredFullBitmap(this, other)
                }
                is MatchBitmap -> {
                    other
                }
                else -> throw NotSupportedException()
            }
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when (other) {
                // Both constants leave this bitmap unchanged, unlike MatchBitmap.or, where
                // FullBitmap wins.
                EmptyBitmap, FullBitmap -> {
                    this
                }
                is StoredFullBitmapT -> {
                    orStoredFullBitmap(this, other)
                }
                is MatchBitmap -> {
                    orStoredFullBitmap(this, other)
                }
                else -> throw NotSupportedException()
            }
        }

        override fun nextSetBit(fromIndex: Int): Int {
            throw NotSupportedException()
        }

        override fun isMark(index: Int): Boolean {
            // A missing filter marks no index.
            return this.bitMap?.match(index) ?: false
        }

        override fun toString(): String = "StoredFullBitmap $bitMap"
    }

    private fun andStoredFullBitmap(x: StoredFullBitmapT, y: StoredFullBitmapT): AbstractMatchBitmap {
        // If either side has no explicit set, the result is the shared storedFullBitmap with no
        // filter rather than an intersection.
        if (x.bitMap == null || y.bitMap == null) {
            return storedFullBitmap
        }

        val result = andMembers(x.bitMap, y.bitMap)

        // An empty intersection is kept as a null filter rather than an empty set, preserving the
        // null-means-none rule.
        return if (result.members.isEmpty()) {
            StoredFullBitmapT(null)
        } else {
            StoredFullBitmapT(result)
        }
    }

    private fun orStoredFullBitmap(x: StoredFullBitmapT, y: StoredFullBitmapT): StoredFullBitmapT {
        if (x.bitMap == null) {
            // A null side adds nothing, so the other side's filter is reused as it is. When both
            // sides are null, the result also has a null filter.
            return StoredFullBitmapT(y.bitMap)
        }
        if (y.bitMap == null) {
            return x
        }

        val result = orMembers(x.bitMap, y.bitMap)
        return StoredFullBitmapT(result)
    }

    private fun orStoredFullBitmap(x: StoredFullBitmapT, y: MatchBitmap): StoredFullBitmapT {
        if (x.bitMap == null) {
            return StoredFullBitmapT(y.bitMap)
        }

        val result = orMembers(x.bitMap, y.bitMap)
        return StoredFullBitmapT(result)
    }

    private fun andMembers(filter: DimensionFilter, other: DimensionFilter): DimensionFilter {
        // Cloning first keeps both input filters unchanged. retainAll then keeps only members
        // present in both, so {a,b,c} with {b,d} gives {b}.
        val newFilter = filter.cloneWithoutFrozen()
        newFilter.members.retainAll(other.members)
        return newFilter
    }

    private fun orMembers(filter: DimensionFilter, other: DimensionFilter): DimensionFilter {
        // The clone is extended with the other filter's members, so {a,b} with {c} gives {a,b,c}
        // while both inputs stay as they were.
        val newFilter = filter.cloneWithoutFrozen()
        newFilter.members.addAll(other.members)
        return newFilter
    }
}
