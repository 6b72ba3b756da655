/*
 * The constructor scans the unit for stored and shield rules and builds the mapper from them. It
 * then opens one dynamic-calc query session that reads the main measure over every dimension,
 * limited by the computing level, the unit's own filters and each factor dimension's members. Each
 * job creates its own reader, filter and strategy, walks the non-null rows, asks the mapper for
 * every target a row feeds, and adds the signed value to the thread's temp cube. Failures are
 * rethrown wrapped with the unit, and closeCore closes the shared session.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer2.computingEngine.not
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.Res

/**
 * 多维聚合计算任务：读取各轴因子成员上的数据行，经映射表把每行映射到它参与汇总的目标行，
 * 按运算符（+ 或 -）累加到本线程的临时立方体中；各线程的临时立方体最后由工作空间合并。
 * 目标行须满足有效数据规则与聚合屏蔽规则，且不在数据锁定范围内。
 */
open class AggMultiDimensionComputingTask(
    protected val computingWorkspace: ComputingWorkspace,
    private val cubeWorkspace: CubeWorkspace,
    val unit: MultiDimensionAggComputingUnit,
    private val mainMeasure: Measure
) : ComputingTask() {
    protected val cube: Cube = cubeWorkspace.metadata
    /**
     * Built from the same builder as the stored filter, so row mapping and target filtering follow
     * one scan of the rules.
     */
    internal val mapper: MultiDimensionAggMapper
    private val _storedFilter: StoredFilter
    private val _validFilter: IDimensionKeysFilter = cube.validDataRules.validFilter
    private val _dataLockFilter: IDimensionKeysFilter = computingWorkspace.ctx.dataLockFilter
    private val _querySession: IQuerySession
    // The DS cache rebuild pushes InputRowWriterOption.cachePartition: its targets are the
    // dynamically calculated and stored members themselves, which the cache partition stores.
    private val _toCachePartition = OlapContext.tryGetContext(InputRowWriterOption::class.java)?.writeToBase == false

    init {
        val filterBuilder = AggShieldRuleFilterBuilder(cube)
        filterBuilder.scanForMultiDimensionAgg(unit)
        _storedFilter = filterBuilder.storedFilter
        mapper = MultiDimensionAggMapper(unit, filterBuilder.aggShieldRuleMasker)
        // Runs after the property initialisers above, which createQuery and the mapper depend on.
        _querySession = DynamicCalcQuerySessionBuilder.createQuerySession(cubeWorkspace, computingWorkspace.resourcePool, createQuery(), true, false)
    }

    override fun getName(): String {
        return super.getName() + '[' + unit + ']'
    }

    private fun createQuery(): Query {
        val filter = AndFilter()
        for (levelFilter in computingWorkspace.computingLevel.filter) {
            filter.add(levelFilter.cloneWithoutFrozen())
        }
        for (unitFilter in unit.getFilters().values) {
            filter.add(unitFilter.cloneWithoutFrozen())
        }
        // One DimensionFilter per factor dimension limits the read to rows on the factor members.
        unit.getFactors().forEach { (dimension, members) ->
            val factorFilter = DimensionFilter(dimension)
            factorFilter.members.addAll(members)
            filter.add(factorFilter)
        }
        return Query().apply {
            this.filter = filter
            includeDynamicMemberWhenNullFilter = computingWorkspace.computingLevel.includeDynamicMemberWhenNullFilter
            for (dimension in cube.dimensions) {
                dimensions.add(dimension)
            }
            measures.add(mainMeasure)
        }
    }

    /**
     * 每次调用创建一个阅读器：每个非空的数据行给出一个新的行键与度量值，行键可以被映射就地修改。
     */
    internal fun createSource(): Pair<IQueryReader, IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>> {
        val queryReader = _querySession.createReader()
        val rowKeyReader = RowKeyReader(cube, queryReader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray())
        val measureField = queryReader.selectFields[mainMeasure.name] as IMeasureSelectField
        val source = object : IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>> {
            private var _current: KeyValueEntry<SimpleRowKey, Any?>? = null

            override val current: KeyValueEntry<SimpleRowKey, Any?>
                get() = _current!!

            override fun next(): Boolean {
                while (queryReader.next()) {
                    // Rows whose measure is null are skipped, so consumers never see a null value.
                    val value = measureField.current ?: continue
                    // A fresh key per row is needed because mapping may rewrite the key array in
                    // place.
                    val key = SimpleRowKey(cube)
                    rowKeyReader.fill(key.array)
                    _current = KeyValueEntry(key, value)
                    return true
                }
                _current = null
                return false
            }
        }
        // The reader is returned too so that the caller can close it; source itself never closes
        // it.
        return Pair(queryReader, source)
    }

    /**
     * 目标行的过滤器，每次调用得到新的实例，供一个线程使用。
     */
    internal fun getTargetStoreFilter(): IDimensionKeysFilter {
        // A key must pass the valid-data rules and the stored filter, and must not be locked. The
        // stored filter is left out when writing to the cache partition and is cloned on each
        // call.
        return _validFilter.and(if (_toCachePartition) null else _storedFilter.clone()).and(_dataLockFilter.not())
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            // Each thread writes into its own temp cube, taken from its resource container.
            val tempCube = res.getTempCube(mainMeasure)
            val strategy = AggAddOrUpdateStrategy()
            val (queryReader, source) = createSource()
            val targetFilter = getTargetStoreFilter()
            // use closes the reader even when a row fails.
            queryReader.use {
                val seqBuilder = mapper.createMapRowIteratorBuilder()
                val continueToken = CancellableToken.continueToken
                var factorCount = 0L
                while (source.next() && continueToken.canContinue()) {
                    val currentRow = source.current
                    // Mapping works on currentRow.key, and each step leaves the next target key in
                    // its array. This is why the filter below reads currentRow.key and why the
                    // write copies the array.
                    val targetItr = seqBuilder.createIterator(currentRow.key)
                    while (targetItr.next()) {
                        // Counts row-to-target mappings, not rows; a row feeding two targets adds
                        // 2.
                        factorCount++
                        val measureValue = when (targetItr.operator) {
                            AggOperators.PLUS -> DragonEngine.plus(currentRow.value)
                            AggOperators.SUBTRACT -> DragonEngine.negate(currentRow.value)
                            else -> throw NotSupportedException("not support ${targetItr.operator}")
                        }
                        // Null or default results are not written, and targets rejected by the
                        // filter are dropped after being counted.
                        if (!DragonEngine.isNullOrDefaultValue(measureValue) && targetFilter.match(currentRow.key)) {
                            // The array copy detaches the stored key from the row key that mapping
                            // keeps rewriting; -2 marks the main-cube row as unknown.
                            tempCube.addOrUpdate(SimpleRowKey(cube, currentRow.key.array.copyOf()), ComputingResult(measureValue, -2L), strategy)
                        }
                    }
                }
                // Added once per job, and only when the loop finishes without an exception.
                ctx.factorCount.addAndGet(factorCount)
            }
        } catch (ex: Exception) {
            // Every failure, including an unsupported operator, is rethrown with the unit and the
            // original message.
            throw Res.getRuntimeException(Res.computingTaskException_1, ex, unit, ex.message)
        }
    }

    override fun closeCore() {
        _querySession.close()
    }
}
