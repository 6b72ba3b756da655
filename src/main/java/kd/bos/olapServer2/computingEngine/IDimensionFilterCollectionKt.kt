/*
 * Intersects two dimension scopes, each either a set of per-dimension member filters or an array
 * of per-dimension member indexes, and returns a scope of the matching kind. An empty scope on
 * either side is returned as is, and mixed pairs are passed with the filter collection first. Both
 * sides must be over the same dimensions. Filter pairs are intersected per dimension, a filter
 * meets an index by narrowing to that one member, and two index arrays are merged position by
 * position.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.query.models.DimensionFilter

internal infix fun IDimensionFilterCollection.and(other: IDimensionFilterCollection): IDimensionFilterCollection {
    // The receiver is tested first, so when both sides are empty the receiver is the one returned.
    if (isEmptyScope()) {
        return this
    } else if (other.isEmptyScope()) {
        return other
    } else if (this is DimensionFilterCollection) {
        return when (other) {
            is DimensionFilterCollection -> {
                filtersAndFilters(this, other)
            }
            is OverrideData -> {
                filtersAndOverrideData(this, other)
            }
            else -> throw RuntimeException()
        }
    } else if (this is OverrideData) {
        return when (other) {
            is DimensionFilterCollection -> {
                // 位置交换
                filtersAndOverrideData(other, this)
            }
            is OverrideData -> {
                overrideDataAndOverrideData(this, other)
            }
            else -> throw RuntimeException()
        }
    } else {
        throw RuntimeException()
    }
}

private fun filtersAndFilters(
    o1: DimensionFilterCollection,
    o2: DimensionFilterCollection
): IDimensionFilterCollection {
    require(o1.dimensions == o2.dimensions)
    when {
        o1.isEmpty() -> {
            return o2
        }
        o2.isEmpty() -> {
            return o1
        }
        else -> {
            val dimensions = o1.dimensions
            val filterArray = arrayOfNulls<DimensionFilter>(dimensions.count)
            for (i in 0 until o1.dimensions.count) {
                val filter1 = o1.getByDimensionPosition(i)
                val filter2 = o2.getByDimensionPosition(i)
                // A null filter leaves its dimension open, so the other side's filter is kept.
                filterArray[i] =
                    when {
                        filter1 == null -> filter2
                        filter2 == null -> filter1
                        filter1 === filter2 || filter1.members === filter2.members -> filter1
                        // filter2 没有展开，filter1 全集包含 filter2 全集，一类情况为，条件和 dim 相同；另一类情况为，目录下的两个点
                        filter1.members.size == filter2.members.size && filter1.members.containsAll(filter2.members) -> filter1
                        else -> {
                            // Otherwise the intersection goes into a copy; for example {a, b, c}
                            // and {b, c, d} give {b, c}.
                            val newFilter = filter1.cloneWithoutFrozen()
                            newFilter.members.retainAll(filter2.members)
                            newFilter
                        }
                    }
            }
            return DimensionFilterCollection.from(dimensions, filterArray)
        }
    }
}

private fun filtersAndOverrideData(
    filterCollection: DimensionFilterCollection,
    overrideData: OverrideData
): IDimensionFilterCollection {
    require(filterCollection.dimensions == overrideData.dimensions)
    when {
        filterCollection.isEmpty() -> {
            return overrideData
        }
        overrideData.overrideCount == 0 -> {
            return filterCollection
        }
        else -> {
            val filterArray = arrayOfNulls<DimensionFilter>(filterCollection.dimensions.count)
            for (i in 0 until overrideData.count) {
                val filter = filterCollection.getByDimensionPosition(i)
                // -1 marks no override at this position, so the filter is kept; an unfrozen one is
                // cloned, a frozen one is shared.
                if (overrideData[i] == -1) {
                    filterArray[i] = if (filter == null || filter.isFrozen) filter else filter.clone()
                } else {
                    val dimension = filterCollection.dimensions[i]
                    // The override picks one member by index; if the filter allows that member, or
                    // there is no filter, the result holds just that member, else a filter with no
                    // members added.
                    if (filter == null || filter.members.contains(dimension.members[overrideData[i]])) {
                        val filter1 = DimensionFilter(dimension)
                        filter1.members.add(dimension.members[overrideData[i]])
                        filterArray[i] = filter1
                    } else {
                        filterArray[i] = DimensionFilter(dimension)
                    }
                }
            }
            return DimensionFilterCollection.from(filterCollection.dimensions, filterArray)
        }
    }
}

private fun overrideDataAndOverrideData(o1: OverrideData, o2: OverrideData): IDimensionFilterCollection {
    require(o1.dimensions == o2.dimensions)
    if (o1.overrideCount == 0) {
        return o2
    } else if (o2.overrideCount == 0) {
        return o1
    } else {
        // The merge starts from o1's indexes, where -1 means unset, and a position that both sides
        // set to different members becomes -2; for example [-1,3,5] and [2,-1,4] give [2,3,-2].
        val arr = IntArray(o1.count) { o1[it] }
        for (i in 0 until o1.count) {
            if (o2[i] != -1) {
                when {
                    o1[i] == -1 -> {
                        arr[i] = o2[i]
                    }
                    o1[i] != o2[i] -> {
                        arr[i] = -2
                    }
                }
            }
        }
        return OverrideMultiData(o1.dimensions, arr)
    }
}
