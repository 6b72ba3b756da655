/*
 * Turns a query filter tree into an array of match bitmaps, one per cube dimension and indexed by
 * dimension position. The public walk answers a null filter directly and otherwise hands off to
 * the recursive private walk. OR nodes start every slot empty and union each child's array into
 * it. AND nodes start from the "full" bitmap and intersect each child's array. A dimension filter
 * replaces only its own dimension's slot. The flag chooses whether "full" means FullBitmap or
 * DynamicCalcMatchBitmap.storedFullBitmap.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.match.AbstractMatchBitmap
import kd.bos.olapServer2.query.match.DynamicCalcMatchBitmap
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter

object FilterWalker4MatchBitmap {

    /**
     * @param includeDynamicMemberWhenNullFilter 当没有过滤条件的时候，是否包含动态维度成员
     */
    fun walk(sourceFilter: Filter?, cube: Cube, includeDynamicMemberWhenNullFilter: Boolean): Array<AbstractMatchBitmap> {
        val dimensionCount = cube.dimensions.count
        if (sourceFilter == null) {
            // With no filter, each dimension gets the same full bitmap, chosen by the flag.
            return if (includeDynamicMemberWhenNullFilter)
                Array(dimensionCount) { AbstractMatchBitmap.FullBitmap }
            else
                Array(dimensionCount) { DynamicCalcMatchBitmap.storedFullBitmap }
        } else {
            return walk(sourceFilter, cube, includeDynamicMemberWhenNullFilter, dimensionCount)
        }
    }


    //当前过滤器的标记
    private fun walk(sourceFilter: Filter, cube: Cube, includeDynamicMemberWhenNullFilter: Boolean, dimensionCount: Int): Array<AbstractMatchBitmap> {
        val initBitmap: AbstractMatchBitmap = if (includeDynamicMemberWhenNullFilter)
            AbstractMatchBitmap.FullBitmap
        else
            DynamicCalcMatchBitmap.storedFullBitmap

        if (sourceFilter is OrFilter) {
            if (sourceFilter.hasChildren) {
                // Each child returns the init bitmap for dimensions it does not filter, so the
                // union of those slots becomes full. For example, children filtering dimension 0
                // and dimension 1 leave both slots full.
                val thisBitmaps = Array<AbstractMatchBitmap>(dimensionCount) { AbstractMatchBitmap.EmptyBitmap }

                sourceFilter.children.forEach {
                    val childBitmaps = walk(it, cube, includeDynamicMemberWhenNullFilter, dimensionCount)

                    or(thisBitmaps, childBitmaps)
                }

                return thisBitmaps
            } else {
                // An OR without children restricts nothing and yields the init bitmap, not an
                // empty one.
                return Array(dimensionCount) { initBitmap }
            }
        }else if (sourceFilter is AndFilter) {
            // An AND without children also falls through to the all-init array.
            val thisBitmaps = Array(dimensionCount) { initBitmap }

            if (sourceFilter.hasChildren) {
                sourceFilter.children.forEach {
                    val childBitmaps = walk(it, cube, includeDynamicMemberWhenNullFilter, dimensionCount)

                    and(thisBitmaps, childBitmaps)
                }
            }

            return thisBitmaps
        } else if (sourceFilter is DimensionFilter) {
            val thisBitmaps = Array(dimensionCount) { initBitmap }

            // The dimension's position must lie in 0 until dimensionCount, or this assignment
            // throws.
            thisBitmaps[sourceFilter.dimension.position] = DynamicCalcMatchBitmap.create(sourceFilter)

            return thisBitmaps
        } else {
            // Filter kinds other than OR, AND and dimension filters are rejected.
            throw RuntimeException("Not Support Filter: $sourceFilter")
        }
    }

    private fun and(thisBitmaps: Array<AbstractMatchBitmap>, childBitmaps: Array<AbstractMatchBitmap>) {
        var i=0;
        val l=thisBitmaps.size;
        while (i <l) {
            // Both arrays come from walks with the same dimensionCount, so indexes line up one to
            // one.
            thisBitmaps[i] = thisBitmaps[i].and(childBitmaps[i])
            i++;
        }
    }
    private fun or(thisBitmaps: Array<AbstractMatchBitmap>, childBitmaps: Array<AbstractMatchBitmap>) {
        var i=0;
        val l=thisBitmaps.size;
        while (i <l) {
            thisBitmaps[i] = thisBitmaps[i].or(childBitmaps[i])
            i++;
        }
    }
}
