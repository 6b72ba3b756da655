/*
 * Rewrites a filter tree for one scenario, widening each dimension filter with the factor members
 * of the axis units whose targets it selects.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.ModelOptimizer
import kd.bos.olapServer2.query.models.OrFilter

object FilterWalker4Expanded {
    /**
     * 编辑指定的Filter Model，将单动态成员和DTemp展开到指定的上下文中
     */
    fun walk(sourceFilter: Filter?, unit: MultiDimensionAggComputingUnit): Filter? {
        // A null filter stays null, and a unit without axes returns the filter unchanged; any
        // other result goes through ModelOptimizer.
        return if (sourceFilter == null) null else if (unit.axes.isEmpty()) sourceFilter else ModelOptimizer(walkCore(sourceFilter, unit)).optimize()
    }

    private fun walkCore(sourceFilter: Filter, unit: MultiDimensionAggComputingUnit): Filter? {
        // And and Or nodes are rebuilt from their surviving children, so a dropped dimension
        // filter leaves its parent with fewer children; any other node type throws.
        when (sourceFilter) {
            is OrFilter->{
                val newContainer=ArrayList<Filter>(sourceFilter.size)
                for (filter in sourceFilter.children) {
                    val item=walkCore(filter, unit)
                    if(item!=null) {
                        newContainer.add(item)
                    }
                }
                return OrFilter(newContainer)
            }
            is AndFilter->{
                val newContainer=ArrayList<Filter>(sourceFilter.size)
                for (filter in sourceFilter.children) {
                    val item=walkCore(filter, unit)
                    if(item!=null) {
                        newContainer.add(item)
                    }
                }
                return AndFilter(newContainer)
            }
            is DimensionFilter->{
                val axis=unit.tryGetAxis(sourceFilter.dimension)
                return expandedDimFilter(sourceFilter,axis)
            }
            else->throw RuntimeException("Not Support Filter: $sourceFilter")
        }
    }

    private fun expandedDimFilter(sourceDimFilter: DimensionFilter, axis: Axis?): DimensionFilter? {
        // A unit targeting the ALL member drops the whole dimension filter by returning null.
        if(axis?.units?.any { it.target.isALLMember }==true){
            return null
        }
        // The copy is widened, not the source: e.g. members {X} with a unit targeting X whose
        // factorBitmap is {Y, Z} become {X, Y, Z}, and units with unselected targets add nothing.
        val expandedDimensionFilter=sourceDimFilter.cloneWithoutFrozen()
        if(axis!=null){
            axis.units.forEach {
                if(sourceDimFilter.members.contains(it.target)){
                    expandedDimensionFilter.members.addAll(it.factorBitmap)//sourceDimFilter.members中已经包含target成员，因此这里不需要再加上target
                }

            }
        }
        return expandedDimensionFilter
    }
}
