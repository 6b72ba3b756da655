/*
 * Builds one aggregation dependency mapping table per axis of a computing unit and feeds them,
 * with the rule masker, to a MultiDimensionAggMapper. Row iterator builders come from a factory
 * chosen once in init. With a simple filter and an always-true valid-data filter, builders come
 * straight from the core mapper. Otherwise each builder is wrapped so that mapped rows failing the
 * valid-data filter are skipped; when the filter is not simple, the given filter is also applied.
 * Axes on very large dimensions use cached scenario tables instead of freshly built ones.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.CachedAggDependencyMappingTable
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.DimensionAggDependencyMappingTable
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.IDimensionAggDependencyMappingTable
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper.EmptyMapRowIterator
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper.IMapRowIterator
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper.IMapRowIteratorBuilder
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.OnlyALLMemberDimensionAggDependencyMappingTable
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.TreeEvolutionAggDependencyMappingTable
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.CustomVirtualMember
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.MemberCollection.Companion.aggDependencyMappingTableDSAsD
import kd.bos.olapServer2.metadata.MemberCollection.Companion.aggDependencyMappingTableDSAsS
import kd.bos.olapServer2.metadata.ScenarioTypes
import kd.bos.olapServer2.metadata.TreeEvolutionScopeModel
import kd.bos.olapServer2.metadata.VirtualMember
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 层级聚合和粒度聚合
 */
class DynamicCalcAggMapper internal constructor(
        unit: MultiDimensionAggComputingUnit,
        private val cube: Cube,
        private val filter: IDimensionKeysFilter,
        ruleMasker: AggShieldRuleMasker,
        private val isSimpleFilter: Boolean,
        isExpressionRuleEmpty: Boolean,
        scenario: ScenarioTypes,
        private val onlyALLMemberDimensions: Set<Int>) {

    /**
     * Each createMapRowIteratorBuilder call runs this factory again; both lambda branches create a
     * new core builder and a new wrapper every time.
     */
    private val proxy: () -> IMapRowIteratorBuilder

    init {

        val size = unit.axes.size
        //如果没有规则约束，映射表不包含自身到自身的聚合
        val tables =
                if (isSimpleFilter &&
                        ruleMasker.isRuleScannerEmpty &&
                        isExpressionRuleEmpty &&
                        cube.validDataRules.validFilter === AlwaysTrueDimensionKeysFilter)
                    // The two branches differ only in includeAggSelfToSelf, which is false only
                    // when the filter is simple and the rule scanner, expression rules and
                    // valid-data filter are all empty or always true.
                    Array(size) {
                        // 存量及动态计算
                        createMappingTable(unit.axes[it], scenario, false)
                    }
                else
                    Array(size) {
                        // 存量及动态计算
                        createMappingTable(unit.axes[it], scenario, true)
                    }

        val core = MultiDimensionAggMapper(ruleMasker, tables)

        val validFilter = cube.validDataRules.validFilter
        proxy = when {
            // Branch order matters: the always-true case must be tested before the plain
            // isSimpleFilter case.
            isSimpleFilter && validFilter === AlwaysTrueDimensionKeysFilter -> core::createMapRowIteratorBuilderWithFirstStoredRow
            isSimpleFilter -> {
                {
                    FilterMapRowIteratorBuilder(cube, validFilter, core.createMapRowIteratorBuilderWithFirstStoredRow())
                }
            }
            else -> {
                {
                    FilterMapRowIteratorBuilder(cube, filter and validFilter, core.createMapRowIteratorBuilderWithFirstStoredRow())
                }
            }
        }

    }

    private fun createMappingTable(axis: Axis, scenario: ScenarioTypes, includeAggSelfToSelf: Boolean): IDimensionAggDependencyMappingTable {
        // A dimension listed as ALL-only must have exactly one unit targeting the ALL member and
        // no fixed members; otherwise require throws IllegalArgumentException.
        if (onlyALLMemberDimensions.contains(axis.dimension.position)) {
            require(axis.units.size == 1 && axis.units.first().target.isALLMember && axis.fixedMembers.isEmpty())
            return OnlyALLMemberDimensionAggDependencyMappingTable(axis.dimension)
        }

        val maxBigCost = 65536
        // The cost is counted only for dimensions with at least 65536 real members. It sums the
        // factor bitmap sizes of non-virtual targets, stops early once the limit is reached, then
        // adds the fixed members. For example, factor sizes 40000 and 30000 reach 70000, break,
        // and give a big cost.
        val isBigBuildCost = if (axis.dimension.members.realCount >= maxBigCost) {
            var factorCount = 0
            for (u in axis.units) {
                if (u.target is VirtualMember) continue
                factorCount += u.factorBitmap.size
                if (factorCount >= maxBigCost) break
            }
            factorCount += axis.fixedMembers.size
            factorCount >= maxBigCost
        } else false
        val table = if (isBigBuildCost) {

            // The cached table depends on the scenario; this when covers both ScenarioTypes values
            // it names.
            val cachedMappingTable = when (scenario) {
                ScenarioTypes.DSAsStored -> axis.dimension.members.aggDependencyMappingTableDSAsS
                ScenarioTypes.DSAsDynamicCalc -> axis.dimension.members.aggDependencyMappingTableDSAsD
            }

            // Units targeting CustomVirtualMember go into a separate table built with
            // isAggToVirtual = true. That table is passed with the cached table, or null when
            // there are none.
            val customVirtualUnits = ArrayList<ExpressionUnit>()
            axis.units.withIndex().forEach { (_, u) ->
                if (u.target is CustomVirtualMember)
                    customVirtualUnits += u
            }

            val customMappingTable = if (customVirtualUnits.isEmpty()) null else {
                val table = DimensionAggDependencyMappingTable(axis.dimension, isAggToVirtual = true)
                customVirtualUnits.forEach { u ->
                    table.addUnit(u, false)
                }
                table
            }

            CachedAggDependencyMappingTable(axis, cachedMappingTable, customMappingTable, includeAggSelfToSelf)
        } else DimensionAggDependencyMappingTable(axis, includeAggSelfToSelf).optimize()

        // The table is wrapped for tree evolution unless the dimension's scope model is None.
        return if (axis.dimension.treeEvolutionScopeModel === TreeEvolutionScopeModel.None) table else TreeEvolutionAggDependencyMappingTable(axis.dimension.members, table)
    }

    fun createMapRowIteratorBuilder(): IMapRowIteratorBuilder {
        return proxy()
    }

    /**
     * Serves as both builder and iterator: createIterator resets this same instance and returns
     * it. A second createIterator call therefore replaces the state of the iterator handed out
     * earlier.
     */
    private class FilterMapRowIteratorBuilder(cube: Cube, private val filter: IDimensionKeysFilter, private val coreBuilder: IMapRowIteratorBuilder) : IMapRowIteratorBuilder, IMapRowIterator {
        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            _currentRowKey = rowKey
            _currentItr = coreBuilder.createIterator(_currentRowKey)
            return this
        }

        private var _currentItr: IMapRowIterator = EmptyMapRowIterator
        /**
         * Placeholder key that is replaced on the first createIterator call.
         */
        private var _currentRowKey: SimpleRowKey = SimpleRowKey(cube)

        override operator fun next(): Boolean {
            // The filter is tested against the row key object given to the core builder, not
            // against anything next returns; when the core runs out, this returns false.
            while (_currentItr.next()) {
                if (filter.match(_currentRowKey))
                    return true
            }
            return false
        }

        /**
         * Operator and isStored always come from the current core iterator.
         */
        override val operator: AggOperators
            get() = _currentItr.operator
        override val isStored: Boolean
            get() = _currentItr.isStored
    }

}
