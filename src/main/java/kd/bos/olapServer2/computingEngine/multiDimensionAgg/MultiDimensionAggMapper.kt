/*
 * Turns a target row key into an iterator over the source rows that aggregate into it, each row
 * carrying an operator and a stored flag. The mapper picks one builder from its per-dimension
 * mapping tables and rule masker. A single-row builder serves tables that always map to one
 * target. A general builder walks AggTargetRowIterator under the aggregation mask. Builders hand
 * out reused iterator objects, so each returned iterator should be consumed before the next
 * createIterator call on the same builder.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer2.storages.SimpleRowKey

class MultiDimensionAggMapper internal constructor(
    private val ruleMasker: AggShieldRuleMasker,
    private val _mappingTables: Array<IDimensionAggDependencyMappingTable>
) {
    internal constructor(unit: MultiDimensionAggComputingUnit, ruleMasker: AggShieldRuleMasker, isDynamicCalc: Boolean = false) : this(
        ruleMasker, Array(unit.axes.size) { i -> DimensionAggDependencyMappingTable(unit.axes[i], isDynamicCalc).optimize() }
    )

    /**
     * True when every key maps to exactly one row. That holds if no shield rules are scanned and
     * every table maps to one target without expression rules, or if every table is an
     * only-ALL-member table.
     */
    private val onlyOneMap: Boolean = if (ruleMasker.isRuleScannerEmpty && _mappingTables.all { it.isAllMapToOneTarget && it.notAnyExpressionRule }) true
    else _mappingTables.all { it is OnlyALLMemberDimensionAggDependencyMappingTable }

    /**
     * Only the general builder reads the mask, so only it gets its own clone of the rule masker.
     */
    private fun createMapRowIteratorBuilderCore(skipFirstStored: Boolean): IMapRowIteratorBuilder =
        if (onlyOneMap) OneMapRowIteratorBuilder(_mappingTables, skipFirstStored)
        else MapRowIteratorBuilder(ruleMasker.clone(), _mappingTables, skipFirstStored)

    /**
     * 包含第一个已存储的数据行（用于AggEngine)
     */
    fun createMapRowIteratorBuilderWithFirstStoredRow(): IMapRowIteratorBuilder = createMapRowIteratorBuilderCore(false)

    /**
     * 跳过第一个已存储的数据行 （用于PreCalculatedMaskMatrixMappingEngine）
     */
    fun createMapRowIteratorBuilder(): IMapRowIteratorBuilder = createMapRowIteratorBuilderCore(true)

    /**
     * Yields exactly one row per reset. reset sets the index to -1, the first next() moves it to 0
     * and returns true, and a second moves it to 1 and returns false. isStored can be true only on
     * that first row.
     */
    class OneMapRowIterator : IMapRowIterator {
        private var _operator = AggOperators.PLUS
        private var _isStored = false
        private var _index: Int = 0
        override val operator: AggOperators get() = _operator
        override val isStored: Boolean get() = _isStored && _index == 0
        override fun next(): Boolean {
            ++_index
            return _index == 0
        }

        fun reset(opt: AggOperators, firstIsStored: Boolean): IMapRowIterator {
            _index = -1
            _operator = opt
            _isStored = firstIsStored
            return this
        }
    }

    private class OneMapRowIteratorBuilder(
        mappingTables: Array<IDimensionAggDependencyMappingTable>,
        private val skipFirstStored: Boolean
    ) : IMapRowIteratorBuilder {
        private val _oneSeqItr = OneMapRowIterator()
        private val mappingRows = LocalSafeArray.create()
        private val mappingTablesWithoutOnlyALLMemberMappingTable =
            mappingTables.filterNot { it is OnlyALLMemberDimensionAggDependencyMappingTable }
        private val containsOnlyALLMemberMappingTable = mappingTables.size != mappingTablesWithoutOnlyALLMemberMappingTable.size
        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            val cellKeyArray = rowKey.array
            // A key starts as stored only if no only-ALL table was filtered out. It stays stored
            // only while every mapping row is stored.
            var isStored = containsOnlyALLMemberMappingTable == false
            var operator = AggOperators.PLUS
            for (depTable in mappingTablesWithoutOnlyALLMemberMappingTable) {
                depTable.mappingRows(rowKey, mappingRows)

                // Each remaining table must give exactly one row. Zero rows means nothing
                // contributes, and more than one contradicts onlyOneMap.
                when (mappingRows.size) {
                    1 -> {
                        val row = mappingRows[0]
                        MemberAggDependencyMappingRow.let {
                            row.transform(cellKeyArray, depTable.dimension.position)
                            isStored = isStored && it.isRowStored(row)
                            // The per-dimension operators are folded together with xor, starting
                            // from PLUS.
                            operator = operator xor AggOperators.getOperator(it.getOperatorNo(row))
                        }
                    }
                    0 -> return EmptyMapRowIterator

                    else -> throw IllegalArgumentException("Failed requirement.")
                }
            }
            // With skipFirstStored, a key whose single row is already stored yields no rows.
            return when {
                skipFirstStored && isStored -> EmptyMapRowIterator
                else -> _oneSeqItr.reset(operator, isStored)
            }
        }
    }

    private class MapRowIteratorBuilder(
        private val ruleMasker: AggShieldRuleMasker,
        mappingTables: Array<IDimensionAggDependencyMappingTable>,
        private val skipFirstStored: Boolean
    ) : IMapRowIteratorBuilder {
        private val _seqItr = AggTargetRowIterator(mappingTables)
        private val _oneSeqItr = OneMapRowIterator()
        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            val targetKeyArray = rowKey.array
            val aggRule = ruleMasker.getAggMask(rowKey)
            // Each step is reset against the key before the whole iterator. A conflicting step, or
            // a step whose dimension has aggregation off in the mask while shieldAgg() holds,
            // yields no rows.
            _seqItr.steps.forEach {
                if (false == it.reset(targetKeyArray)) return EmptyMapRowIterator // 条件冲突，没有任何数据需要参与运算
                else if (aggRule[it.dimensionPosition] == false && it.shieldAgg())
                    return EmptyMapRowIterator //未开启聚合且存在聚合限制，没有任何数据需要参与运算
            }
            _seqItr.reset(targetKeyArray, skipFirstStored)
            // A single-row result uses up _seqItr's one next() and is copied into the lighter
            // OneMapRowIterator. Otherwise _seqItr itself is returned.
            return when (_seqItr.onlyOneRow) {
                true -> when (_seqItr.next()) {
                    true -> _oneSeqItr.reset(_seqItr.operator, _seqItr.isStored)
                    else -> EmptyMapRowIterator
                }
                else -> _seqItr
            }
        }

    }

    /**
     * Has no rows, and operator and isStored throw, so read them only after next() returns true.
     */
    object EmptyMapRowIterator : IMapRowIterator {
        override val operator: AggOperators get() = throw NotSupportedException()
        override val isStored: Boolean get() = throw NotSupportedException()
        override operator fun next(): Boolean = false
    }

    interface IMapRowIterator : IIterator {
        val operator: AggOperators
        val isStored: Boolean
    }

    interface IMapRowIteratorBuilder {
        fun createIterator(rowKey: SimpleRowKey): IMapRowIterator
    }


}
