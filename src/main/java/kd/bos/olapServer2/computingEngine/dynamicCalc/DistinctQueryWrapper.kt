/*
 * Builds a replacement query from a select command: filter dimensions (AND and OR) that the select
 * lacks become extra select fields. When the real query keeps dynamic-calc results and has at most
 * one measure, every dimension that is neither selected nor filtered gets an ALL-member filter.
 * The init block fixes ignoreDistinct once and resets top to 0 whenever ignoreDistinct is false.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.dataSources.OrDimensionFilterItemCollection
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.VirtualMemberCollection
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * 适用于 filter 维度包含在 select 中
 * */
class DistinctQueryWrapper(cubeWorkspace: CubeWorkspace, command: SelectCommandInfo, realQuery: Query)
    : AbstractDistinctQueryWrapper(realQuery) {
    override val query: Query


    /**
     * 是否 Distinct 没用
     * */
    override val ignoreDistinct: Boolean

    init {
        val cube = cubeWorkspace.metadata
        val allDimension = cube.dimensions
        val commandDimensions = command.dimensions.map { allDimension[it] }.toSet()
        val andFilterDimensions = command.filter.map { allDimension[it.name] }.toHashSet()
        val filterDimensions = if (command.orFilter.isEmpty()) andFilterDimensions else
            andFilterDimensions union OrDimensionFilterItemCollection.getDimensions(allDimension, command.orFilter)

        val andDimension = commandDimensions + filterDimensions
        // For example, select {A,B} with filter {B,C} gives andDimension {A,B,C} and
        // diffDimensions {C}, so C is added as a select field below.
        val diffDimensions = filterDimensions - commandDimensions
        val queryBuilder = QueryBuilder(cube)

        //按原始请求创建去重的 query
        //然后返回去重后的累整条件
        queryBuilder.parseCommand(command)
        /* 将不在 select 中的过滤维度加入 selectField */
        for (it in diffDimensions) {
            queryBuilder.addSelectField(it.name)
        }

        // ignoreDistinct can be true only in this branch, and only when no extra select field was
        // added.
        if (!realQuery.excludeDynamicCalcResult &&
                realQuery.measures.count <= 1) {

            for (it in allDimension.toSet() - andDimension) {
                queryBuilder.addFilter(it, arrayOf(VirtualMemberCollection.getMemberOrAddVirtualMember(it.members, "ALL")))
            }
            ignoreDistinct = diffDimensions.isEmpty()
        } else {
            ignoreDistinct = false
        }


        this.query = queryBuilder.query

        if (!ignoreDistinct) this.query.top = 0

    }
}
