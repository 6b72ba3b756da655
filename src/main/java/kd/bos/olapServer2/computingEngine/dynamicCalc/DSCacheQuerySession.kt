/*
 * Builds a query session over a cube whose data a cache snapshot splits into not-credible
 * partitions and credible base/cache partition pairs. The constructor first labels each partition
 * by kind. It then builds a stored filter and a partition-restricted query filter. Next it creates
 * up to two aggregation mappers, one for the DS-as-dynamic-calc scenario and one for the
 * DS-as-stored scenario. Everything goes to a DynamicCalcSession together with a factory that
 * picks one of three mapper operators. createReader and close pass straight through to that
 * session.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.io.Closeable

import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntryWithRowIndex
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.ScenarioTypes
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.query.models.PartitionFilter
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.RowIndexUtil
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.dynamicCalcAndStored.IDSCacheCredibleSnapshot
import kd.bos.olapServer2.storages.dynamicCalcAndStored.flatToIdArray

/**
 * snapshot is read only during construction, by init and buildFilter.
 */
class DSCacheQuerySession(
    cubeWorkspace: CubeWorkspace,
    resourcePool: ByteBufferResourcePool,
    query: Query,
    private val snapshot: IDSCacheCredibleSnapshot,
    expandedFilterUnit: ExpandedDimensionFilter,
    isParallel: Boolean,
    isSimpleFilter: Boolean
) : IQuerySession, Closeable {

    private val cube: Cube = cubeWorkspace.metadata

    /**
     * Decides for one stored row whether it contributes and through which map-row iterator; a null
     * result means the row is skipped.
     */
    interface IMapperOperator {
        fun mapperCore(current: MutableKeyValueEntryWithRowIndex<SimpleRowKey, Any?>): MultiDimensionAggMapper.IMapRowIterator?
    }

    /**
     * Indexed by partition position and filled in init; a 0 entry marks a partition the snapshot
     * does not list.
     */
    private val _partitions: IntArray
    private val _storedFilter: StoredFilter
    private val _mapperD: DynamicCalcAggMapper?
    private val _mapperS: DynamicCalcAggMapper?
    private val _proxySession: IQuerySession


    /**
     * Limits the DS-as-D expanded filter to the not-credible partitions and the DS-as-S one to the
     * partition ids flattened from the credible pairs, each only when its flag is set.
     */
    private fun buildFilter(helper: ExpandedDimensionFilter): Filter? {
        val newFilterD = if (helper.forDSAsD) {
            PartitionFilter.wrap(
                helper.expandedFilterDSAsD,
                snapshot.notCrediblePartitions
            )
        } else {
            null
        }
        val newFilterS = if (helper.forDSAsS) {
            PartitionFilter.wrap(
                helper.expandedFilterDSAsS,
                snapshot.crediblePartitionPairs.flatToIdArray()
            )
        } else {
            null
        }
        // When both parts exist they are ORed, so a row passes if it meets either one; when
        // neither exists the result is null.
        return if (newFilterD == null) {
            newFilterS
        } else if (newFilterS == null) {
            newFilterD
        } else OrFilter().apply {
            add(newFilterD)
            add(newFilterS)
        }
    }

    init {
        // Partition kinds: 1 = not credible, 2 = credible base, 3 = credible cache.
        this._partitions = IntArray(cube.partitionItems.size)
        // Credible pairs are written after the not-credible list, so a partition that appears in
        // both ends up as 2 or 3.
        snapshot.notCrediblePartitions.forEach { this._partitions[it] = 1 }
        snapshot.crediblePartitionPairs.forEach {
            this._partitions[it.base] = 2
            this._partitions[it.cache] = 3
        }
        // One scan of the expanded filter yields both the stored filter and the shield masker that
        // the mappers below reuse.
        val storedFilterBuilder = AggShieldRuleFilterBuilder(this.cube)
        storedFilterBuilder.scanForDynamicCalc(expandedFilterUnit)
        this._storedFilter = storedFilterBuilder.storedFilter
        val newFilter = buildFilter(expandedFilterUnit)

        // Computed once from the query filter and the new partition filter, then shared by both
        // mappers and the inner session.
        val oneMemberDimensions = RowKeyReader.getOneMemberDimensions(
            this.cube, query.filter,
            newFilter
        )

        // The DS-as-D mapper exists only when that unit is present and isAnyUnit is true; a null
        // query filter becomes AlwaysTrueDimensionKeysFilter.
        this._mapperD = expandedFilterUnit.unitDSAsD?.let {
            if (it.isAnyUnit) {
                DynamicCalcAggMapper(
                    it, this.cube,
                    query.filter as IDimensionKeysFilter? ?: AlwaysTrueDimensionKeysFilter,
                    storedFilterBuilder.aggShieldRuleMasker,
                    isSimpleFilter,
                    this._storedFilter.isExpressionRuleEmpty,
                    ScenarioTypes.DSAsDynamicCalc,
                    RowKeyReader.buildOnlyALLMemberDimensionFields(
                        oneMemberDimensions,
                        this.cube.dimensions
                    )
                )
            } else {
                null
            }
        }
        // Built the same way as the D mapper, differing only in the unit used and the DS-as-stored
        // scenario type.
        this._mapperS = expandedFilterUnit.unitDSAsS?.let {
            if (it.isAnyUnit) {
                DynamicCalcAggMapper(
                    it, this.cube,
                    query.filter as IDimensionKeysFilter? ?: AlwaysTrueDimensionKeysFilter,
                    storedFilterBuilder.aggShieldRuleMasker,
                    isSimpleFilter,
                    this._storedFilter.isExpressionRuleEmpty,
                    ScenarioTypes.DSAsStored,
                    RowKeyReader.buildOnlyALLMemberDimensionFields(
                        oneMemberDimensions,
                        cube.dimensions
                    )
                )
            } else {
                null
            }
        }
        // The trailing lambda builds a mapper operator, and each operator receives its own clone()
        // of the stored filter.
        _proxySession = DynamicCalcSession(
            cubeWorkspace,
            resourcePool,
            query,
            newFilter,
            expandedFilterUnit.equalityComparer,
            isParallel,
            oneMemberDimensions
        ) {
            // Without the DS-as-S scenario, partition kinds are not consulted: rows pass the
            // stored filter and then go through the D mapper, or through a plain PLUS pass-through
            // if no D mapper exists.
            if (!expandedFilterUnit.forDSAsS) {
                if (this._mapperD == null) {
                    EmptyMapperOperator(this._storedFilter.clone())
                } else {
                    SimpleMapperOperator(this._storedFilter.clone(), this._mapperD)
                }
            } else {
                ComplexMapperOperator(
                    this._storedFilter.clone(),
                    expandedFilterUnit.dsOutputFilter,
                    this._partitions,
                    this._mapperD,
                    this._mapperS
                )
            }
        }
    }

    /**
     * Keeps each row that passes the stored filter and adds it once with PLUS.
     */
    class EmptyMapperOperator(private val storedFilter: IDimensionKeysFilter) : IMapperOperator {

        private val oneMapRowIterator = MultiDimensionAggMapper.OneMapRowIterator()

        override fun mapperCore(current: MutableKeyValueEntryWithRowIndex<SimpleRowKey, Any?>): MultiDimensionAggMapper.IMapRowIterator? {
            if (!storedFilter.match(current.key)) {
                return null
            }
            // The same iterator instance is reset and returned on every match, so the caller must
            // finish with it before the next mapperCore call.
            oneMapRowIterator.reset(AggOperators.PLUS, true)
            return oneMapRowIterator
        }
    }

    /**
     * Rows that pass the stored filter get whatever iterator the D mapper's builder creates for
     * their key.
     */
    class SimpleMapperOperator(
        private val storedFilter: IDimensionKeysFilter,
        mapper: DynamicCalcAggMapper
    ) : IMapperOperator {

        private val seqBuilder =
            mapper.createMapRowIteratorBuilder()

        override fun mapperCore(current: MutableKeyValueEntryWithRowIndex<SimpleRowKey, Any?>): MultiDimensionAggMapper.IMapRowIterator? {
            if (!storedFilter.match(current.key)) {
                return null
            }
            return seqBuilder.createIterator(current.key)
        }
    }

    /**
     * Routes each row to the D or S builder according to the kind of partition that holds it.
     */
    class ComplexMapperOperator(
        private val storedFilter: IDimensionKeysFilter,
        private val dsOutputFilter: IDimensionKeysFilter,
        private val partitions: IntArray,
        mapperD: DynamicCalcAggMapper?,
        mapperS: DynamicCalcAggMapper?
    ) : IMapperOperator {

        private val seqBuilderD = mapperD?.createMapRowIteratorBuilder()
        private val seqBuilderS = mapperS?.createMapRowIteratorBuilder()

        private val oneMapRowIterator = MultiDimensionAggMapper.OneMapRowIterator()

        private fun createOneMapRowIterator(): MultiDimensionAggMapper.OneMapRowIterator {
            oneMapRowIterator.reset(AggOperators.PLUS, true)
            return oneMapRowIterator
        }

        override fun mapperCore(current: MutableKeyValueEntryWithRowIndex<SimpleRowKey, Any?>): MultiDimensionAggMapper.IMapRowIterator? {
            // The row index's partition position selects the kind; for example, a row in a
            // partition recorded as a credible cache gets kind 3.
            return when (partitions[RowIndexUtil.getPartitionPosition(current.rowIdx)]) {
                // Not-credible partition: the row must pass the stored filter and then uses the D
                // builder, or a one-row PLUS iterator when there is no D mapper.
                1 -> {
                    if (storedFilter.match(current.key)) {
                        seqBuilderD?.createIterator(current.key)
                            ?: createOneMapRowIterator()
                    } else {
                        null
                    }
                }
                // Credible base partition: the row must pass the same stored filter but is mapped
                // with the S builder.
                2 -> {
                    if (storedFilter.match(current.key)) {
                        seqBuilderS?.createIterator(current.key)
                            ?: createOneMapRowIterator()
                    } else {
                        null
                    }
                }
                // Credible cache partition: the row is tested against dsOutputFilter instead of
                // the stored filter, then mapped with the S builder.
                3 -> {
                    if (dsOutputFilter.match(current.key)) {
                        seqBuilderS?.createIterator(current.key)
                            ?: createOneMapRowIterator()
                    } else {
                        null
                    }
                }
                else -> {
                    throw RuntimeException()
                }
            }
        }
    }

    override fun createReader(): IQueryReader {
        return _proxySession.createReader()
    }

    override fun close() {
        _proxySession.close()
    }


}
