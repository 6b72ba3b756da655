/*
 * Reads one measure of a linked cube for the factors that the main cube's formula units take from
 * that cube, and turns its rows into target entries of the main cube. The constructor gathers
 * those factors and maps their open dimensions onto the members of the main cube's computing
 * level. It builds an OR of per-factor AND filters into a query and opens a query session unless
 * no factors were found. executeJobCore then streams rows through createSource, where
 * TargetBuilder expands each linked row key into main-cube target keys. Entries that pass the
 * valid, stored and data-lock filters go to the shared target list.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.ComputingTargetKeyBuilder
import kd.bos.olapServer2.computingEngine.CubeMeasureKey
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IOtherCubeFactorCollection
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.MemberRangeAnalyzer
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.not
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.computingEngine.thread.SharedComputingResourceContainer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.CubeRelation
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.query.models.inNames
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.Res

/**
 * Task bound to one linked cube and measure, given by cubeMeasureKey, and to the units whose
 * factors read from it.
 */
class CollectOtherFactorTask(
    private val computingWorkspace: ComputingWorkspace,
    private val cubeMeasureKey: CubeMeasureKey,
    private val units: UnitDependencyMapperContainer.UnitContainer
) : ComputingTask() {
    private val cubeId: Int = cubeMeasureKey.cubeId
    private val measureIndex: Int = cubeMeasureKey.measureIndex
    private var isSimpleFilter = false
    private val linkedCubeWorkspace: CubeWorkspace =computingWorkspace.linkedCubes.getCubeWorkspace(cubeId)
    private val cubeRelation: CubeRelation = computingWorkspace.linkedCubes.getCubeRelation(cubeId)
    private val linkedCube: Cube =linkedCubeWorkspace.metadata

    private val _query: Query
    private val _querySession: IQuerySession?
    private val _validFilter: IDimensionKeysFilter
    private val _dataLockFilter: IDimensionKeysFilter
    private val _storedFilter: StoredFilter?
    init {
        val mainCube = computingWorkspace.cube
        val linkedDimensions = linkedCube.dimensions

        // 1. Creates query based on the factors.
        val factors = units.map {it.factors}
            .filterIsInstance<IOtherCubeFactorCollection>()
            .flatMap { it.getOtherFactors(this.cubeId, this.measureIndex) }
        // With no factors the task is closed here, so no query session is created at the end of
        // init, and executeJobCore, which dereferences it with !!, must not run for a closed task.
        if(factors.isEmpty()) close()

        // Determines filter for linked cube.
        val filters = linkedCube.dimensions.map { linkedDim ->
            // Ignore if no not-missed items.
            if (factors.all { it.data[linkedDim.position] >= 0 }) {
                return@map null
            }

            // Resolve from the main cube if can find a mapping fact.
            val targetDimensionPos = cubeRelation.tryMapToMain(linkedDim.position)
            // A negative result from tryMapToMain means the linked dimension has no counterpart in
            // the main cube, so it stays unfiltered.
            if (targetDimensionPos < 0) return@map null // No mapping fact.

            // Adapt to the same member group of the main cube.
            val sourceFilter = computingWorkspace.computingLevel.filter.getByDimensionPosition(targetDimensionPos)
            // Members are matched by name because they come from the main cube's dimension, not
            // the linked one.
            if (sourceFilter != null) {
                inNames(linkedDim, sourceFilter.members.map { it.name }.iterator())
            } else {
                inNames(linkedDim, mainCube.dimensions[targetDimensionPos].members.names)
            }
        }

        // filters holds one entry per linked dimension, null where no shared filter was built.
        val linkedFilter = DimensionFilterCollection.from(linkedDimensions, filters.toTypedArray())

        // LinkedCubeFactorLists.Equality
        val disableBroadcasts = factors.filter {!it.requiresBroadcast}
        // The equality comparer is registered only when at least one factor does not require
        // broadcast, though the analyzer scans all factors against linkedFilter.
        if (disableBroadcasts.isNotEmpty()){
            val linkedCubeFactorLists = computingWorkspace.sharedResourceContainer.linkedCubeFactorLists
            val analyzer = MemberRangeAnalyzer(linkedCube).apply {
                scanExpressionFactors(factors, linkedFilter)
            }
            linkedCubeFactorLists.register(cubeMeasureKey, analyzer.createEqualityComparer())
        }

        val orFilter = OrFilter()
        for (factor in factors) {
            val factorData = factor.data
            val andFilter = AndFilter()

            // Each factor fixes a dimension with a member index >= 0 or leaves it open with -1;
            // e.g. [3,-1] gives AND(first dim in member 3, second dim in a copy of linkedFilter
            // for it).
            for (dimIndex in 0 until factorData.count) {
                val dim = linkedDimensions[dimIndex]
                val factorMemberIndex = factorData.get(dimIndex)
                if (factorMemberIndex > -1) {
                    andFilter.add(In(dim, dim.members[factorMemberIndex]))
                } else {
                    // requireNotNull throws if an open dimension has no entry in linkedFilter;
                    // each AND gets its own unfrozen copy of the shared filter.
                    andFilter.add(requireNotNull(linkedFilter[dim]).cloneWithoutFrozen())
                }
            }

            orFilter.add(andFilter)
        }

        val query = Query().apply {
            filter = orFilter
            // Carries the computing level's dynamic-member setting into the linked-cube query.
            includeDynamicMemberWhenNullFilter = computingWorkspace.computingLevel.includeDynamicMemberWhenNullFilter
            for (dimension in linkedCube.dimensions) {
                dimensions.add(dimension)
            }

            // Only the one measure named by measureIndex is read, with every linked dimension
            // selected so full row keys can be rebuilt.
            val measureField = linkedCubeWorkspace.metadata.measures.get(measureIndex)
            measures.add(measureField)

        }

        _query = query
        // The stored filter exists only with dynamic calculation enabled; otherwise null is passed
        // to and() in executeJobCore.
        _storedFilter = if (!dynamicCalcEnabled) null else AggShieldRuleFilterBuilder(mainCube).apply {
            scanForLambda(units, computingWorkspace.computingLevel.filter)
        }.storedFilter

        _validFilter = mainCube.validDataRules.validFilter
        _dataLockFilter = computingWorkspace.ctx.dataLockFilter

        // The last argument, isSimpleFilter, is passed as it stands when the session is built.
        _querySession = if(isClosed) null else DynamicCalcQuerySessionBuilder.createQuerySession(linkedCubeWorkspace, computingWorkspace.resourcePool, _query, true, isSimpleFilter)
        }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val reader = _querySession!!.createReader()
        val source = reader.createSource()
        // The stored filter is cloned per job, and rows under a data lock are excluded through
        // not().
        val validFilter = _validFilter.and(_storedFilter?.clone()).and(_dataLockFilter.not())

        reader.use {
            val targetListWriter: SharedComputingResourceContainer.TargetListWriter = computingWorkspace.sharedResourceContainer.createTargetListWriter()
            val continueToken = CancellableToken.continueToken
            // The loop stops early when cancelled; the writer is still flushed afterwards.
            while (source.next() && continueToken.canContinue()) {
                val factor = source.factorUnit.factor
                // A factor flagged as a target aborts the job with a runtime exception that
                // carries the target key.
                if(factor.isTarget) throw Res.getRuntimeException(Res.collectFactorTask_1, source.targetKey)

                if (validFilter.match(source.targetKey))
                    targetListWriter.add(source.targetKey, source.factorUnit.unitSequence, source.targetKeyIndexAtMainCube, source.factorUnit.factor.id, source.value)
            }
            // Flush pushes whatever the writer still holds to the shared container before the
            // reader closes.
            targetListWriter.flush()
        }
    }

    private fun IQueryReader.createSource():IKeyUnitPairIterator{
        val rowKeyFields = this.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray()
        val reader = RowKeyReader(linkedCube, rowKeyFields)
        // The measure field is found by the measure's name among the reader's select fields.
        val measureField = this.selectFields[linkedCube.measures.get(measureIndex).name] as IMeasureSelectField

        val nullKeyValue = KeyValueEntry(SimpleRowKey(reader.cube), null as Any?)
        // Rows are read in batches of 64; the array is prefilled with a placeholder entry so it
        // holds no nulls.
        val rowsItr = BatchResourceIterator(this, Array(64) { nullKeyValue }
        ) { source, array, size ->
            var realSize= 0
            // Rows whose measure value is null are skipped and do not count toward size, so the
            // returned count can be below size even before the source ends.
            while (realSize < size && source.next()){
                measureField.current?.let {
                    // A new SimpleRowKey is made per row because each one is kept in the batch
                    // array.
                    val item = SimpleRowKey(reader.cube).apply { reader.fill(this.array)}
                    array[realSize++] = KeyValueEntry(item, it)
                }
            }
            realSize
        }

        // The linked-cube factor list writer is created lazily, only when the iterator first asks
        // for it.
        return TargetComplexIterator(units.createMapper(), rowsItr, TargetBuilder()::buildTargetKey,
            lazy { computingWorkspace.sharedResourceContainer.linkedCubeFactorLists.createLinkedCubeFactorListWriter(cubeMeasureKey) })
    }
    private inner class TargetBuilder {
        /**
         * The worker builder is tied to the main cube and the computing level's filter, so target
         * keys stay within the computed range.
         */
        private val coreBuilder = ComputingTargetKeyBuilder(computingWorkspace.cube,computingWorkspace.computingLevel.filter).WorkerBuilder()
        /**
         * Maps a linked-cube row key plus override data to an iterator of main-cube target keys
         * through cubeRelation.
         */
        fun buildTargetKey(baseRowKey: IDimensionKeys,left: OverrideData,override:OverrideData): IReferenceIterator<IDimensionKeys>
            = coreBuilder.buildTargetKeyFromLinkedCubeFactor(baseRowKey,left, override, cubeRelation)
    }
}
