/*
 * Chooses how a query reader counts distinct dimension-member combinations. countDistinct
 * multiplies the filtered or total member counts of the selected dimensions to get the number of
 * possible combinations. A small product with a plain filter picks the per-combination sub-query
 * reader; otherwise it picks the workspace-based reader. fillChildrenFromFilter gathers the
 * dimension filters both paths rely on.
 */
package kd.bos.olapServer2.selects

import java.math.BigInteger
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.pools.TaskResourceContainer

/**
 * Walks depth first through any filter that has children and stops at each DimensionFilter, so
 * dimension filters under any kind of composite are collected in order.
 */
internal fun fillChildrenFromFilter(filter: Filter, mutableList: MutableList<DimensionFilter>) {
    if (filter is DimensionFilter) mutableList.add(filter)
    else if (filter.hasChildren) for (child in filter.children) fillChildrenFromFilter(child, mutableList)
}

fun IQueryReader.countDistinct(
        pool: ByteBufferResourcePool,
        cubeWorkspace: CubeWorkspace,
        query: Query): IQueryReader {
    val dimFilterList = ArrayList<DimensionFilter>()
    query.filter?.let { fillChildrenFromFilter(it, dimFilterList) }

    var sum = BigInteger.ONE

    query.dimensions.forEach {
        val d = dimFilterList.firstOrNull { fit -> it.name == fit.dimension.name }
        val integer = if (d != null) {
            d.members?.size?.toBigInteger() ?: it.members.realCount.toBigInteger()
        } else {
            it.members.realCount.toBigInteger()
        }
        // For example, 3 and 4 filtered members plus an unfiltered dimension of 10 members gives
        // 120, which is still within the limit of 128.
        sum *= integer
    }

    val filter = query.filter
    // Simple means a single dimension filter, or an AndFilter whose children are all dimension
    // filters, each with fewer members than the bitmap limit; a null filter never counts as
    // simple.
    val verySimpleFilter = filter is DimensionFilter && filter.members.size < TaskResourceContainer.usingBitmapIndexMaxMemberCount
            || filter is AndFilter && filter.children.all { child -> child is DimensionFilter && child.members.size < TaskResourceContainer.usingBitmapIndexMaxMemberCount }

    try {
        return if (verySimpleFilter && sum <= BigInteger.valueOf(128)) {
            CountDistinctByBitmapQueryReader(this, cubeWorkspace, query)
        } else {
            val selectDimFields = selectFields.filterIsInstance<IDimensionSelectField>()
            CountDistinctByDictionaryQueryReader(this, pool, cubeWorkspace.metadata, query, selectDimFields.toTypedArray())
        }
    } catch (ex: Exception) {
        // If a reader cannot be built, this reader is closed before the exception propagates.
        this.close()
        throw ex
    }
}
