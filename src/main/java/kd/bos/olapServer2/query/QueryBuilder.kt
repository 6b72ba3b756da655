/*
 * Builds a Query against one Cube by adding filters and selected fields to a single Query object.
 * Every filter path checks the filter and then ANDs it with whatever query.filter already holds,
 * so each call narrows the query further. parseCommand is the main entry point. It validates the
 * command's flags and filter dimensions, adds optional ALL filters, plain filters and the OR
 * filter in that order, copies the query options, and then registers the requested dimensions and
 * measures.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.dataSources.OrDimensionFilterItemCollection
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.VirtualMemberCollection
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.FullFilter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.tools.Res

class QueryBuilder(private val cubeMetadata: Cube, _query: Query) {
    /**
     * The Query given to the constructor is changed in place, so a caller that passes its own
     * Query sees every filter and field added here.
     */
    val query: Query = _query

    constructor(cubeMetadata: Cube) : this(cubeMetadata, Query())

    /**
     * The first filter becomes query.filter as is; each later one is joined to it with and().
     */
    private fun addFilterCore(filter: DimensionFilter) {
        check(filter)
        val currentFilter = query.filter
        query.filter = if (currentFilter == null) {
            filter
        } else {
            currentFilter.and(filter)
        }
    }

    /**
     * Throws when a filter has no members, unless the dimension's autoCreateSimpleMember flag is
     * set.
     */
    private fun check(filter: DimensionFilter) {
        if (filter.members.isEmpty() && (!filter.dimension.autoCreateSimpleMember || !filter.dimension.autoCreateSimpleMember)) {
            throw Res.getRuntimeException(Res.queryTaskBuilderException_1, filter.dimension)
        }
    }

    fun addFilter(dimension: Dimension, members: Array<Member>) {
        addFilterCore(In(dimension, *members))
    }

    fun addFilter(dimensionName: String, memberNames: List<String>) {
        val dim = cubeMetadata.dimensions[dimensionName]
        val newFilter = DimensionFilter(dim)
        memberNames.forEach { newFilter.members.add(dim.members[it]) }
        addFilterCore(newFilter)
    }

    /**
     * An empty iterable leaves query.filter untouched; otherwise the checked clones are grouped
     * under one new AndFilter.
     */
    fun addFilter(filters: Iterable<DimensionFilter>) {
        val andFilter = AndFilter()
        for (filter in filters) {
            check(filter)
            andFilter.add(filter.clone())
        }
        if (andFilter.hasChildren) {
            val currentFilter = query.filter
            query.filter = if (currentFilter == null) {
                andFilter
            } else if (currentFilter is DimensionFilter) {
                andFilter.add(currentFilter)
                andFilter
            } else {
                currentFilter.and(andFilter)
            }
        }
    }

    /**
     * Dimensions are checked before measures, so a name found in both is selected as a dimension.
     * A name that is already selected is skipped, and an unknown name throws.
     */
    fun addSelectField(fieldName: String) {
        val dim = cubeMetadata.dimensions.tryGet(fieldName)
        if (dim != null) {
            val dimensions = query.dimensions
            if (!dimensions.containsKey(fieldName)) {
                dimensions.add(dim)
            }
            return
        }
        val measure = cubeMetadata.measures.tryGet(fieldName)
        if (measure != null) {
            val measures = query.measures
            if (!measures.containsKey(fieldName)) {
                measures.add(measure)
            }
            return
        }
        throw Res.getIndexOutOfBoundsException(Res.queryTaskBuilderException_2, fieldName, cubeMetadata.name)
    }

    fun parseCommand(command: SelectCommandInfo) {
        val dimensionNames = command.dimensions
        val measureNames = command.measures
        // The two null-filter options cannot be combined, and setting both throws before the query
        // is changed.
        if (command.selectALLWhenNullFilter && command.includeDynamicMemberWhenNullFilter) {
            throw Res.getRuntimeException(Res.queryTaskBuilderException_3)
        }

        val filterDimensions: Set<Dimension> = command.filter.map { cubeMetadata.dimensions[it.name] }.toSet()
        val orFilterDimensions: Set<Dimension> = OrDimensionFilterItemCollection.getDimensions(cubeMetadata.dimensions, command.orFilter)
        // A dimension may be filtered either by filter or by orFilter, but not by both. For
        // example, Year in both gives an exception naming "Year".
        val allDimensions: Set<Dimension> = if (command.orFilter.isEmpty()) {
            filterDimensions
        } else {
            val repeatedDimensions: Set<Dimension> = filterDimensions.intersect(orFilterDimensions)
            if (repeatedDimensions.any())
                throw Res.getRuntimeException(Res.queryTaskBuilderException_4, repeatedDimensions.joinToString(",") { it.name })
            filterDimensions.union(orFilterDimensions)
        }

        //未出现在过滤条件中的维度，过滤为ALL成员
        if (command.selectALLWhenNullFilter) {
            // Every cube dimension with no filter gets one restricted to its "ALL" member, which
            // getMemberOrAddVirtualMember looks up or adds as a virtual member.
            val nullFilterDims = cubeMetadata.dimensions.toMutableList()
            nullFilterDims.removeAll(allDimensions)
            for (dimension in nullFilterDims) {
                val filter = DimensionFilter(dimension)
                filter.members.add(VirtualMemberCollection.getMemberOrAddVirtualMember(dimension.members, "ALL"))
                addFilterCore(filter)
            }
        }
        for (filter in DimensionFilterCollection.from(cubeMetadata.dimensions, command.filter, true, true)) {
            addFilterCore(filter)
        }
        // The OR filter is added after the ALL and plain filters, and it is ANDed with their
        // combined result.
        addOrFilter(command)
        query.top = command.top
        query.excludeDynamicCalcResult = command.excludeDynamicCalcResult
        query.includeDynamicMemberWhenNullFilter = command.includeDynamicMemberWhenNullFilter
        query.dynamicCalcVersion = command.dynamicCalcVersion

        // Select fields are added only after all filters, dimensions first and then measures.
        for (dimName in dimensionNames) {
            addSelectField(dimName)
        }
        for (measureName in measureNames) {
            addSelectField(measureName)
        }
    }

    private fun addOrFilter(command: SelectCommandInfo) {
        if (!command.orFilter.isEmpty()) {
            val map = DimensionFilterCollection.from(cubeMetadata.dimensions, command.orFilter)
            // Each group of filters is ANDed together. The FullFilter placeholder is replaced by
            // the group's first filter, so it is only kept when the group is empty.
            val destination: List<Filter> = map.mapTo(ArrayList(map.size), { filters ->
                var tempFilter: Filter = FullFilter()
                for (filter in filters) {
                    check(filter)
                    tempFilter = if (tempFilter is FullFilter) {
                        filter
                    } else {
                        tempFilter.and(filter)
                    }
                }
                return@mapTo tempFilter
            })
            // The ANDed groups are ORed left to right. For example, groups [A,B] and [C] give (A
            // and B) or C.
            val resultFilter = destination.reduce({ acc: Filter, filter: Filter -> acc.or(filter) })
            val currentFilter = query.filter
            query.filter = if (currentFilter == null) {
                resultFilter
            } else {
                currentFilter.and(resultFilter)
            }
        }
    }
}
