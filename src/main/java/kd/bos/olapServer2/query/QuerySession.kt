/*
 * Holds the state that every reader of one query shares: the filter, the row count, a cache of
 * dimension-filter members and a single execution plan. Construction freezes the filter and then
 * indexes its DimensionFilter members. createReader builds a row-index iterator from the plan.
 * Serial queries get one per thread. Parallel queries under a row-count threshold share one
 * iterator that is built once and handed out behind a batch lock.
 */
package kd.bos.olapServer2.query

import java.util.HashMap

import kd.bos.olapServer2.collections.ILongIterator
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.computingEngine.batchTasks.LongBatchLockedResourceIterator
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.selects.QueryReader

class QuerySession(
    private val isParallel:Boolean,
    rowCount:Long,
    filter:Filter?,
    private val ignoreDimensionFields: IntArray = emptyIntArray
) {
    /**
     * This runs before the plan is created from the same filter.
     */
    init {
        filter?.freeze()
    }
    private val dimensionFilterMembersCache: MutableMap<Dimension, Collection<Member>> = HashMap()

    /**
     * 共享的查询执行计划
     */
    private val _sharedQueryExecutionPlan:QueryExecutionPlan = QueryExecutionPlan(rowCount,filter)

    private val filter: Filter?
        get() = _sharedQueryExecutionPlan.filter

    private val rowCount: Long
        get() = _sharedQueryExecutionPlan.rowCount


    /**
     * This init must follow the plan property. analyzeSelectFields reads filter through
     * _sharedQueryExecutionPlan, which is still null before its initializer runs.
     */
    init {
        analyzeSelectFields()
    }

    /**
     * Only a top-level DimensionFilter, or direct DimensionFilter children of a top-level
     * AndFilter, are cached. Deeper filters are ignored, and a later child for the same dimension
     * overwrites an earlier one.
     */
    private fun analyzeSelectFields() {
        val filter = filter
        if (filter is DimensionFilter) {
            dimensionFilterMembersCache.put(filter.dimension, filter.members)
        } else if (filter is AndFilter) {
            for (child in filter.children) {
                if (child is DimensionFilter) {
                    dimensionFilterMembersCache[child.dimension] = child.members
                }
            }
        }
    }

    /**
     * Returns null when the filter places no direct restriction on the dimension.
     */
    fun getDimensionFilterMembers(dimension: Dimension): Collection<Member>? {
        return dimensionFilterMembersCache[dimension]
    }


    //region 构建查询读取器的执行计划
    @Volatile
    private var _sharedRowIndexItr: IRowIndexIterator? = null
    private fun build(res: IBitmapResourceContainer): IRowIndexIterator {
        return _sharedQueryExecutionPlan.build(res)
    }

    private fun buildForParallel(resProvider: ITaskResourceContainerProvider): IRowIndexIterator {
        var sharedRowIndexItr = _sharedRowIndexItr
        if (sharedRowIndexItr == null && rowCount < Spliterator.maxBatchLockLoadRowCount) {
            synchronized(this) {
                if (_sharedRowIndexItr == null) {
                    sharedRowIndexItr =
                        _sharedQueryExecutionPlan.build(resProvider.getSharedResourceContainer())
                    _sharedRowIndexItr = sharedRowIndexItr
                } else
                    sharedRowIndexItr = _sharedRowIndexItr
            }
        }

        // Large queries get a separate plan per thread. Otherwise every caller receives a
        // LongBatchLockedResourceIterator over the one shared iterator.
        return if (sharedRowIndexItr == null) _sharedQueryExecutionPlan.buildForParallel(resProvider.getCurrentThreadResourceContainer())
        else LongBatchLockedResourceIterator(sharedRowIndexItr as ILongIterator)
    }

    /**
     * The reader always uses the calling thread's resource container, even when its row indexes
     * come from the shared container.
     */
    fun createReader(resProvider: ITaskResourceContainerProvider): QueryReader {
        var itr = if(isParallel) buildForParallel(resProvider)
        else build(resProvider.getCurrentThreadResourceContainer())

        return QueryReader(resProvider.getCurrentThreadResourceContainer(), rowCount, itr , ignoreDimensionFields)
    }
    //endregion
}
