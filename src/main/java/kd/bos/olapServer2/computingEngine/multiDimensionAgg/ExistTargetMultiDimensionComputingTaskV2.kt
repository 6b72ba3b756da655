/*
 * Collects the cube rows selected by a multi-dimension aggregation unit into the shared
 * aggregation result list. The constructor builds a query for the unit's target members and
 * filters over every cube dimension plus the row index. It also prepares a shield-rule filter and
 * takes the workspace's data-lock filter. executeJobCore streams the query rows as AggResult
 * entries, skips any row whose key either filter matches, and writes the rest. closeCore then
 * closes the query session that the constructor opened.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.AggResult

internal class ExistTargetMultiDimensionComputingTaskV2(private val computingWorkspace: ComputingWorkspace, cubeWorkspace: CubeWorkspace, private val unit: MultiDimensionAggComputingUnit): ComputingTask() {
    private val cube = cubeWorkspace.metadata
    /**
     * Opened in init from the query built by createQuery and released in closeCore; each
     * executeJobCore run draws a new reader from it.
     */
    private val _querySession : IQuerySession
    private val _storedFilter : StoredFilter
    private val _dataLockFilter : IDimensionKeysFilter
    init {
            val query = createQuery()
            val filterBuilder = AggShieldRuleFilterBuilder(cube)
            // Fills the builder's stored filter from the unit's shield rules; executeJobCore drops
            // every row this filter matches.
            filterBuilder.scanForMultiDimensionAggOld(unit)
            _storedFilter = filterBuilder.storedFilter
            _dataLockFilter = computingWorkspace.ctx.dataLockFilter
            _querySession = cubeWorkspace.createQuerySession(query, true)
    }

    override fun getName(): String {
        // Appends the unit's string form in brackets to the base name, giving Name[unit].
        return super.getName() + '[' + unit + ']'
    }

    private fun createQuery(): Query {
        val builder = QueryBuilder(cube)
        // Each target pair is a dimension and its member collection, turned into one filter on
        // that dimension.
        for (pair in unit.getTargets()) {
            val dim = pair.first
            val members = pair.second
            builder.addFilter(dim, members.toTypedArray())
        }
        builder.addFilter(unit.getFilters().values)
        // Selects every cube dimension so each row yields a full key for SimpleRowKey.
        builder.query.dimensions.addAll(cube.dimensions)
        // The row index is carried into each AggResult through rowIndexField.
        builder.query.includeRowIndexField = true
        builder.query.excludeDynamicCalcResult = true
        return builder.query
    }
    private fun createSource(): Pair<IQueryReader, IReferenceIterator<AggResult>> {
        val querySession = _querySession.createReader()
        // Treats every select field except the last one as a dimension field and reads the row key
        // from those fields.
        val reader = RowKeyReader(cube, Array(querySession.selectFields.count - 1) { querySession.selectFields[it] as IDimensionSelectField })
        val dimCount = cube.dimensions.count
        // The row-index field is looked up by name instead of by position.
        val rowIndexField = querySession.selectFields["__rowIndex__"] as IRowIndexSelectField
        // maps each query row to an AggResult keyed by its dimension members and row index
        class R: IReferenceIterator<AggResult> {
            private var curRow: AggResult? = null
            // Throws if read before next(), or after next() returned false.
            override val current: AggResult
                get() = curRow!!
            override fun next(): Boolean {
                val ok = querySession.next()
                curRow = if(ok) {
                    // A fresh IntArray is made for each row and filled by the reader with that
                    // row's member values.
                    AggResult(null, SimpleRowKey(cube, IntArray(dimCount).also { reader.fill(it) }), rowIndexField.current)
                }
                else {
                    null
                }
                return ok
            }
        }
        return Pair(querySession, R())
    }
    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val tempCubeWriter = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()
        val (ret, source) = createSource()
        // Works on a clone, so the filter built in init is not touched by this run.
        val storedFilter = _storedFilter.clone()
        val ct = CancellableToken.continueToken
        ret.use {
            // Stops early when the continue token reports cancellation; rows read so far are still
            // flushed.
            while (source.next() && ct.canContinue()) {
                val row = source.current
                // A row matching either the shield-rule filter or the data-lock filter is left out
                // of the result list.
                if (storedFilter.match(row.key) || _dataLockFilter.match(row.key)) {
                    continue
                }
                tempCubeWriter.add(row)
            }
            // Flushed inside use, so the writes complete before the reader is closed.
            tempCubeWriter.flush()
        }
    }

    override fun closeCore() {
        _querySession.close()
    }
}
