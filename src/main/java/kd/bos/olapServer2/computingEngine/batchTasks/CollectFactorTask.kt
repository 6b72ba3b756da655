/*
 * Collects factor values for a group of computing units as a batch task. At construction it
 * gathers the distinct override data of every unit's factors and turns them into an OR of
 * per-factor AND filters. It builds a query over all cube dimensions plus the main measure, and
 * opens a query session unless no factors exist, in which case the task closes itself. On
 * execution, reader rows are batched into key/value entries and mapped to target keys by a
 * subclass. The results are screened by valid-data, stored and data-lock filters and appended to a
 * shared target list writer, and closing releases the session.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.not
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.Res

/**
 * Subclasses decide through createSourceCore how each queried row maps to a target key and factor
 * unit; isSimpleFilter is only passed on to the query session builder.
 */
internal abstract class CollectFactorTask(protected val computingWorkspace: ComputingWorkspace, protected val units: UnitDependencyMapperContainer.UnitContainer, private val isSimpleFilter: Boolean) : ComputingTask() {
    private val _query: Query
    private val _querySession: IQuerySession?
    private val _storedFilter: StoredFilter?
    private val _validFilter: IDimensionKeysFilter
    private val _dataLockFilter: IDimensionKeysFilter

    init {
        //region init-field query
        val factors = getFactors(units)
        val dimensions = computingWorkspace.cube.dimensions
        val factorsFilter = OrFilter()
        // With no factors the task closes at once, so isClosed later leaves the stored filter and
        // the query session null.
        _query = if (factors.isEmpty()) {
            close()
            Query()
        }
        else {
            // Each factor becomes one AND branch, and factor position i refers to cube dimension
            // i; a factor holding [2, -1] pins dimension 0 to its member 2 and gives dimension 1
            // the computing level's filter, if it has one.
            for (factor in factors) {
                val factorFilter = AndFilter()
                for (i in 0 until factor.count) {
                    val dimension = dimensions[i]
                    val m = factor[i]
                    // a negative member index leaves the dimension open, so the computing level's filter applies
                    if (m > -1)
                        factorFilter.add(In(dimension, dimension.members[m]))
                    else
                        computingWorkspace.computingLevel.filter[dimension]?.let {
                            factorFilter.add(it.cloneWithoutFrozen())
                        }
                }
                factorsFilter.add(factorFilter)
            }
            Query().apply {
                filter = factorsFilter
                includeDynamicMemberWhenNullFilter = computingWorkspace.computingLevel.includeDynamicMemberWhenNullFilter
                for (dimension in computingWorkspace.cube.dimensions) {
                    this.dimensions.add(dimension)
                }
                measures.add(computingWorkspace.mainMeasure)
            }
        }
        //endregion
        val cube = computingWorkspace.cube
        // The aggregate-shield stored filter is built only when dynamic calculation is enabled and
        // the task is still open; otherwise it is null.
        _storedFilter = if (dynamicCalcEnabled && !isClosed) {
            AggShieldRuleFilterBuilder(cube).run {
                scanForLambda(units, computingWorkspace.computingLevel.filter)
                storedFilter
            }
        }
        else {
            null
        }
        _validFilter = cube.validDataRules.validFilter
        _dataLockFilter = computingWorkspace.ctx.dataLockFilter
        _querySession = if (isClosed)
            null
        else
            DynamicCalcQuerySessionBuilder.createQuerySession(computingWorkspace.cubeWorkspace, computingWorkspace.resourcePool, _query, true, isSimpleFilter)
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        // Requires an open session, which exists only when construction found factors.
        val reader = _querySession!!.createReader()
        val source = createSource(reader)
        val sourceContinue = createSourceFilter(source)
        reader.use {
            val writer = computingWorkspace.sharedResourceContainer.createTargetListWriter()
            val cancellableToken = CancellableToken.continueToken
            // Stopping on the cancellation token still reaches the flush below, so rows already
            // added are written.
            while (sourceContinue.next() && cancellableToken.canContinue()) {
                writer.add(source.targetKey, source.factorUnit.unitSequence, source.targetKeyIndexAtMainCube, source.factorUnit.factor.id, source.value)
            }
            writer.flush()
        }
    }

    private fun createSource(queryReader: IQueryReader): IKeyUnitPairIterator {
        val reader = RowKeyReader(computingWorkspace.cube, queryReader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray())
        //region item0
        val item0Def = queryReader.selectFields.get(computingWorkspace.mainMeasure.name) as IMeasureSelectField
        val item0 = KeyValueEntry(SimpleRowKey(reader.cube), null as Any?)
        //endregion
        val iterator = BatchResourceIterator(queryReader, Array(64) {item0}) { source, array, offset ->
            var i = 0
            while (i < offset && source.next()) {
                val value = item0Def.current
                if (value != null) {
                    // Each row gets a new key because the entries stay in the array instead of
                    // being reused.
                    val item1 = KeyValueEntry(SimpleRowKey(reader.cube), value)
                    reader.fill(item1.key.array)
                    array[i++] = item1
                }
            }
            i
        }
        return createSourceCore(iterator)
    }

    protected abstract fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, *>>): IKeyUnitPairIterator

    private fun createSourceFilter(source: IKeyUnitPairIterator): IIterator {
        // A row passes only if it matches the valid-data rules and the stored filter and is not
        // data-locked; the stored filter is cloned so this iterator holds its own copy.
        val validFilter = _validFilter.and(_storedFilter?.clone()).and(_dataLockFilter.not())
        return object : IIterator {
            override fun next(): Boolean {
                while (source.next()) {
                    // The target check runs before filtering, so a factor that is itself a target
                    // raises an error even for rows that would be filtered out.
                    checkTarget(source)
                    if (validFilter.match(source.targetKey))
                        return true
                }
                return false
            }
        }
    }

    private fun checkTarget(source: IKeyUnitPairIterator) {
        if (source.factorUnit.factor.isTarget)
            throw Res.getRuntimeException(Res.collectFactorTask_1, source.targetKey)
    }

    private fun getFactors(units: Iterable<IComputingUnit>): Array<OverrideData> {
        // The set drops override data shared by several units, so each one adds a single branch to
        // the query filter.
        val result = mutableSetOf<OverrideData>()
        for (unit in units) {
            for (factor in unit.factors) {
                result.add(factor.data)
            }
        }
        return result.toTypedArray()
    }

    /**
     * The session is null when the task closed during construction, hence the safe call.
     */
    override fun closeCore() {
        _querySession?.close()
    }
}
