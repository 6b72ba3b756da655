/*
 * Builds one query at construction time and reuses it for every run. The query reads every
 * dimension, is restricted to the unit's targets and filters, and returns row indexes but no
 * dynamic-calc results. Each executeJobCore run reads the query's rows and turns each row into a
 * full row key. It then writes a null result carrying the row index into the temp cube of the
 * resource it runs on. The query session is shared by all runs and is released only by closeCore,
 * while the shield-rule filter is cloned for each run.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 找出主立方体中已存在的多维聚合目标行，以空值和它的行号放入本线程的临时立方体，
 * 使没有任何来源数据的目标被置空。聚合屏蔽规则与数据锁定范围内的行跳过。
 * 与 AggMultiDimensionComputingTask 配合，用于目标较少、按线程私有临时立方体计算的情形。
 */
internal class ExistTargetMultiDimensionComputingTask(
    private val ctx: ComputingContext,
    cubeWorkspace: CubeWorkspace,
    private val unit: MultiDimensionAggComputingUnit,
    private val mainMeasure: Measure
) : ComputingTask() {
    private val cube = cubeWorkspace.metadata
    private val _querySession: IQuerySession
    private val _storedFilter: StoredFilter
    private val _dataLockFilter: IDimensionKeysFilter

    init {
        // The old-style scan of the unit fills the builder's storedFilter, and only that filter is
        // kept from the builder.
        val filterBuilder = AggShieldRuleFilterBuilder(cube)
        filterBuilder.scanForMultiDimensionAggOld(unit)
        _storedFilter = filterBuilder.storedFilter
        _dataLockFilter = ctx.dataLockFilter
        _querySession = cubeWorkspace.createQuerySession(createQuery(), true)
    }

    override fun getName(): String {
        return super.getName() + '[' + unit + ']'
    }

    private fun createQuery(): Query {
        val builder = QueryBuilder(cube)
        // Each target pair gives a dimension and its target members, so only rows at the targets
        // are read.
        for (pair in unit.getTargets()) {
            builder.addFilter(pair.first, pair.second.toTypedArray())
        }
        builder.addFilter(unit.getFilters().values)
        // All cube dimensions are selected so that each row read fills every position of a
        // SimpleRowKey.
        builder.query.dimensions.addAll(cube.dimensions)
        builder.query.includeRowIndexField = true
        builder.query.excludeDynamicCalcResult = true
        return builder.query
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val tempCube = res.getTempCube(mainMeasure)
        val strategy = AggAddOrUpdateStrategy()
        // Each run works on its own clone, because the same task can run on several resources at
        // once (see ComputingWorkerStarter).
        val storedFilter = _storedFilter.clone()
        _querySession.createReader().use { reader ->
            val rowKeyReader = RowKeyReader(cube, reader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray())
            // The row index column is found by this fixed name and exists only because createQuery
            // sets includeRowIndexField.
            val rowIndexField = reader.selectFields["__rowIndex__"] as IRowIndexSelectField
            val continueToken = CancellableToken.continueToken
            // The loop also stops when the continue token reports that the run should stop, so a
            // run may end before all rows are read.
            while (reader.next() && continueToken.canContinue()) {
                // A new key is made for each row, so a key handed to addOrUpdate is never refilled
                // by the next row.
                val key = SimpleRowKey(cube)
                rowKeyReader.fill(key.array)
                // Rows under a shield rule or inside the data-lock range are never written to the
                // temp cube.
                if (storedFilter.match(key) || _dataLockFilter.match(key)) {
                    continue
                }
                // The null result with the row index marks an existing target, and
                // AggAddOrUpdateStrategy decides how it combines with a result already in the temp
                // cube.
                tempCube.addOrUpdate(key, ComputingResult(null, rowIndexField.current), strategy)
            }
        }
    }

    /**
     * Releases the shared session; no run may read after this.
     */
    override fun closeCore() {
        _querySession.close()
    }
}
