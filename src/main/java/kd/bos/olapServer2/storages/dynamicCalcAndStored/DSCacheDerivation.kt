/*
 * Works out which members of a cube are stored as dynamic-calc-and-stored and how they are
 * derived. On first use, initUnitAndItems scans every dimension and builds one aggregation axis
 * per dimension from the expanded expressions of its DS members. It also builds a per-dimension
 * filter of the member positions those expressions use, and both results are cached.
 * needDeriveToDS uses the filters to tell whether a key hits any factor on any axis. borrowBuilder
 * and returnBuilder pool row-iterator builders from a mapper that is created lazily over the unit.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.LockFreeStack
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.ScenarioTypes

class DSCacheDerivation(val cube:Cube) {

    /**
     * This field is volatile and is tested first in initUnitAndItems, and once it is set later
     * calls return the cached pair.
     */
    @Volatile
    private var _items : Array<INumberSetFilter>? = null
    private var _unit : MultiDimensionAggComputingUnit? = null
    private var _mapper : DynamicCalcAndStoredAggMapper? = null
    /**
     * A pool of reusable builders: borrowing pops from it and returning pushes to it.
     */
    private val builders = LockFreeStack<MultiDimensionAggMapper.IMapRowIteratorBuilder>()

    companion object {
        // The upper bound on pooled builders, and builders returned beyond it are dropped.
        private const val maxBuilderCount = 8
    }

    /**
     * Runs the one-time scan when it has not been built yet.
     */
    val items : Array<INumberSetFilter>
        get() = _items ?: initUnitAndItems().first

    val unit : MultiDimensionAggComputingUnit
        get() = _unit ?: initUnitAndItems().second


    fun borrowBuilder() : MultiDimensionAggMapper.IMapRowIteratorBuilder {
        val builder = builders.tryPop()
        // When the pool is empty a new builder is made, and the mapper is created once under the
        // lock and then reused.
        if (builder == null) {
            synchronized(this) {
                return (_mapper ?: DynamicCalcAndStoredAggMapper(cube, unit).apply { _mapper = this }).createMapRowIteratorBuilder()
            }
        }

        return builder
    }

    fun returnBuilder(builder: MultiDimensionAggMapper.IMapRowIteratorBuilder){
        // When the pool is full the builder is not kept.
        if(builders.size < maxBuilderCount){
            builders.push(builder)
        }
    }

    fun needDeriveToDS(key: IDimensionKeys): Boolean {
        val filters = this.items
        val unit = this.unit

        // Only dimensions that have an axis are checked, and the key's member at that position is
        // matched against that dimension's factor filter. For example, if a dimension at position
        // 2 has DS expressions using members 3 and 7, a key with 7 at position 2 returns true.
        return unit.axes.any {
            val dimPos = it.dimension.position
            filters[dimPos].match(key.get(dimPos))
        }
    }

    /**
     * True when at least one dimension has a DS member whose expanded expression has factors.
     */
    val hasDS : Boolean
        get() = this.unit.axes.isNotEmpty()


    @Synchronized
    private fun initUnitAndItems(): Pair<Array<INumberSetFilter>, MultiDimensionAggComputingUnit> {
        // A caller arriving after initialisation gets the cached pair, and both fields must
        // already be set.
        if (_items != null) {
            val a = _items
            val b = _unit
            require(a != null && b != null)
            return Pair(a, b)
        }

        require(_items == null && _unit == null)

        // An empty whitelist matches nothing, so dimensions without DS members never trigger
        // derivation.
        val alwaysFalse = NumberSetFilter(0).whiteListFilter
        val items = Array(cube.dimensions.count) { alwaysFalse }
        val unit = MultiDimensionAggComputingUnit(cube)
        cube.dimensions.forEach { dim ->
            var axis : Axis? = null
            var bitset:NumberSetFilter? = null
            dim.members.forEach { member ->
                if (member.storageType == MemberStorageTypes.DynamicCalcAndStored) {
                    // The expression is expanded with DS members treated as dynamic calc.
                    val expandedExpression = member.getExpandedExpression(ScenarioTypes.DSAsDynamicCalc)
                    if (expandedExpression.factors.isNotEmpty()) {
                        // The axis is created only for the first DS member with factors, so a
                        // dimension gets at most one axis.
                        if(axis == null) axis = Axis(dim)
                        axis!!.add(expandedExpression)
                    }

                    // The filter is created for any DS member, even one whose expression has no
                    // factors, and in that case it stays an empty whitelist.
                    if(bitset == null) bitset = NumberSetFilter(1024)
                    expandedExpression.factors.forEach{ bitset!!.add(it.factor.position) }
                }
            }

            if(axis != null) unit.add(axis!!)

            if(bitset != null) items[dim.position] = bitset!!.whiteListFilter
        }

        // This runs before the fields are published, so callers only ever see the final unit.
        modifyUnit(unit)
        _items = items
        _unit = unit

        return Pair(items, unit)
    }

    private fun modifyUnit(dsUnit:MultiDimensionAggComputingUnit) {
        // With two or more DS axes, each axis also gets every Stored member of its dimension,
        // while a single axis is left as it is.
        if(dsUnit.axes.size > 1) {
            dsUnit.axes.forEach { axis ->
                val dimension = axis.dimension
                dimension.members.forEach { member ->
                    if (member.storageType == MemberStorageTypes.Stored) {
                        axis.add(member)
                    }
                }
            }
        }
    }
}
