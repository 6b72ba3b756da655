/*
 * Collects the axes and dimension filters of one multi-dimensional aggregation. The companion
 * factory first copies the outer filters into the unit, dropping calculated members that have no
 * rule expression. It then walks each aggregation axis, resolves its main dimension and builds an
 * Axis from expression units and fixed members. An axis with units is kept as an axis, while an
 * axis with only fixed members becomes a filter on its dimension. Callers read factor members per
 * axis through getFactors, target members through getTargets and the collected filters through
 * getFilters.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.dataSources.AggAxis
import kd.bos.olapServer2.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res

/**
 * An instance starts empty; add registers axes, and only the companion factory fills the filters.
 */
class MultiDimensionAggComputingUnit(cube: Cube) {
    private val _axes: MutableList<Axis> = mutableListOf()
    /**
     * Maps dimension.position to the index of that dimension's axis in _axes, or -1 when it has
     * none. If the first axis added is on the dimension at position 2, entry 2 becomes 0.
     */
    private val mapArray: IntArray = IntArray(cube.dimensions.count) { -1 }
    private val _filters : HashMap<Dimension, DimensionFilter> = hashMapOf()

    /**
     * Answers in constant time through mapArray rather than by scanning _axes.
     */
    fun containsAxis(dimension: Dimension) : Boolean = mapArray[dimension.position] >= 0

    fun tryGetAxis(dimension: Dimension) : Axis?
    {
        val i = mapArray[dimension.position]
        return if (i < 0) {
            null
        } else _axes[i]
    }

    val axes: List<Axis> get() = _axes

    fun add(axis: Axis) {
        if (containsAxis(axis.dimension))
        {
            val multiDimensionAggComputingUnitException_3 = Res.multiDimensionAggComputingUnitException_3
            throw Res.getRuntimeException(multiDimensionAggComputingUnitException_3, axis.dimension.name)
        }
        // The index is recorded before appending, so it equals the new axis's position in _axes.
        mapArray[axis.dimension.position] = _axes.size
        _axes.add(axis)
    }

    /**
     * Throws when no axes are held; otherwise it hands validation to every axis.
     */
    fun check() {
        if (_axes.isEmpty()) {
            val multiDimensionAggComputingUnitException_4 = Res.multiDimensionAggComputingUnitException_4
            throw Res.getNotSupportedException(multiDimensionAggComputingUnitException_4)
        }
        _axes.forEach { elem -> elem.check() }
    }

    /**
     * Builds each axis's member list only when next is called.
     */
    private class UnitIterator(data: List<Axis>) : Iterator<Pair<Dimension, List<Member>>>
    {
        private val iterator: Iterator<Axis> = data.iterator()

        override fun hasNext(): Boolean = iterator.hasNext()

        /**
         * Yields the axis dimension with the factor of every unit factor, in unit order, followed
         * by the axis's fixed members.
         */
        override fun next(): Pair<Dimension, List<Member>>
        {
            val axis = iterator.next()
            val members = arrayListOf<Member>()
            axis.units.forEach { unit ->
                unit.factors.forEach { member ->
                    members.add(member.factor)
                }
            }
            axis.fixedMembers.forEach { member->
                members.add(member)
            }
            return Pair(axis.dimension, members)
        }
    }

    /**
     * True when at least one axis holds expression units; fixed members alone do not count.
     */
    public val isAnyUnit: Boolean
        get() = _axes.any { it.units.isNotEmpty() }

    fun getFactors(): Iterator<Pair<Dimension, List<Member>>>
    {
        return UnitIterator(axes)
    }

    fun getTargets() : Iterator<Pair<Dimension, List<Member>>>
    {
        // Each unit contributes its target, and the fixed members are appended after them as in
        // getFactors.
        return axes.map{ axis ->
            Pair(axis.dimension, axis.units.map{it.target}.plus(axis.fixedMembers).toList())
        }.iterator()
    }

    /**
     * Returns the internal map itself, so changes made through it affect this unit.
     */
    fun getFilters(): Map<Dimension, DimensionFilter> {
        return _filters
    }

    companion object {
        fun getMultiAggComputingUnit(
            cube: Cube,
            item: MultiDimensionAggExpression,
            cmdMainDim: Dimension?,
            outFilters: DimensionFilterCollection
        ): MultiDimensionAggComputingUnit {
            val axes = item.axes;
            // Rejects an aggregation with no axes up front, using the same message that check uses
            // for an empty unit.
            if (axes.isEmpty()) {
                val multiDimensionAggComputingUnitException_4 = Res.multiDimensionAggComputingUnitException_4
                throw Res.getNotSupportedException(multiDimensionAggComputingUnitException_4)
            }
            val multiAggComputingUnit = MultiDimensionAggComputingUnit(cube)
            // If removing calculated members empties any one outer filter, the result is a fresh
            // unit with no axes and no filters.
            for (filter in outFilters){
                if (cloneFilterWithoutDynamicMember(filter,multiAggComputingUnit)) {
                    return MultiDimensionAggComputingUnit(cube)
                }
            }
            for (aggAxis in axes) {
                val axisMainDim = getAxisMainDimension(aggAxis, cube, cmdMainDim, outFilters)
                val members = axisMainDim.members

                val axis = Axis(axisMainDim)

                for (expressionItem in aggAxis.expressionItems) {
                    // When create returns null, the expression item contributes no unit.
                    ExpressionUnit.create(axisMainDim, expressionItem)?.let{
                        axis.add(it)
                    }
                }

                for (fixedMemberName in aggAxis.fixedMembers) {
                    val fixedMember = members[fixedMemberName]
                    // With dynamic calculation enabled, a fixed member that is not stored and has
                    // no rule expression is left off the axis.
                    if (dynamicCalcEnabled && fixedMember.storageType != MemberStorageTypes.Stored && !fixedMember.enabledRuleExpression) {
                        continue
                    }
                    axis.add(fixedMember)
                }
                // An axis without expression units is never added as an axis. Its fixed members
                // become a filter, and if none remain, the whole result is an empty unit.
                if (axis.units.isEmpty()){
                    if (axis.fixedMembers.any()) {
                        fixedMembersToFilter(multiAggComputingUnit, axisMainDim, axis)
                    }
                    else
                    {
                        return MultiDimensionAggComputingUnit(cube)
                    }
                }
                else {
                    multiAggComputingUnit.add(axis)
                }
            }
            // check runs only when axes exist, so a unit that holds only filters is not rejected
            // by its empty-axes rule.
            if (multiAggComputingUnit.axes.any()) {
                multiAggComputingUnit.check()
            }
            return multiAggComputingUnit
        }

        // Returns true when removing the calculated members leaves the filter empty.
        private fun cloneFilterWithoutDynamicMember(
            filter: DimensionFilter,
            multiAggComputingUnit: MultiDimensionAggComputingUnit
        ) : Boolean
        {
            val needDeletedMember = filter.members.filter {
                member -> member.storageType.isCalculated && !member.enabledRuleExpression
            }
            // When no member matches, the filter is stored as it is. Otherwise the clone with
            // those members removed is stored under the same dimension.
            if (needDeletedMember.isNotEmpty()){
                val newFilter = filter.cloneWithoutFrozen()
                newFilter.members.removeAll(needDeletedMember)
                if(newFilter.members.isEmpty()) {
                    return true
                }
                multiAggComputingUnit._filters[filter.dimension] = newFilter
            }
            else {
                multiAggComputingUnit._filters[filter.dimension] = filter
            }
            return false
        }

        private fun fixedMembersToFilter(
            multiAggComputingUnit: MultiDimensionAggComputingUnit,
            axisMainDim: Dimension,
            axis: Axis
        ) {
            val unitFilters = multiAggComputingUnit._filters
            // A dimension that already holds a filter in the unit is rejected, so two
            // fixed-member-only axes on one dimension cannot both become filters.
            if (unitFilters.containsKey(axisMainDim))
            {
                val multiDimensionAggComputingUnitException_3 = Res.multiDimensionAggComputingUnitException_3
                throw Res.getRuntimeException(multiDimensionAggComputingUnitException_3, axisMainDim.name)
            }
            val filter = DimensionFilter(axisMainDim)
            filter.members.addAll(axis.fixedMembers)
            unitFilters[axisMainDim] = filter
        }

        private fun getAxisMainDimension(
            aggAxis: AggAxis,
            cube: Cube,
            cmdMainDim: Dimension?,
            filterDimensions: DimensionFilterCollection
        ): Dimension {
            // The axis's own dimension name is used first. A null or empty name falls back to
            // cmdMainDim, and the call throws when neither is available.
            val axisMainDim: Dimension =
                if (!aggAxis.mainDimensionName.isNullOrEmpty()) cube.dimensions[aggAxis.mainDimensionName!!]
                else cmdMainDim ?: run {
                    val multiDimensionAggComputingUnitException_1 = Res.multiDimensionAggComputingUnitException_1
                    throw Res.getNotSupportedException(multiDimensionAggComputingUnitException_1)
                }

            // A dimension that is already in the outer filters cannot also be an aggregation axis.
            // The message quotes the first expression item, or the joined fixed member names when
            // there are no expression items.
            if(filterDimensions.contains(axisMainDim))
            {
                val checkScopeAndExpress_1 = Res.checkScopeAndExpress_1
                throw Res.getRuntimeException(checkScopeAndExpress_1,
                    aggAxis.expressionItems.firstOrNull()?.toString() ?: aggAxis.fixedMembers.joinToString(), axisMainDim.name
                )
            }
            // An axis must name at least one expression item or fixed member.
            if (aggAxis.expressionItems
                    .none() && aggAxis.fixedMembers.none()
            ) {
                val axisException_1 = Res.axisException_1
                throw Res.getNotSupportedException(axisException_1)
            }
            return axisMainDim;
        }
    }
}
