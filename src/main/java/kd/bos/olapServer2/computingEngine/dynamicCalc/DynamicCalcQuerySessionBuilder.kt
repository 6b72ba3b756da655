/*
 * Chooses the query session for a cube query from whether dynamic calculation is enabled, whether
 * the query outputs DS members through its first measure only, and how much of the DS cache
 * snapshot is credible. createQuerySession and containCalc walk the same decision path; the first
 * builds a DSCacheQuerySession, a DynamicCalcSession or a plain workspace session, and sets
 * needDynamicCalc when calculation is involved. The helpers rewrite query.filter in place, so the
 * Query passed in is mutated.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.common.BoxedBoolean
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.ModelOptimizer
import kd.bos.olapServer2.query.models.PartitionFilter
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.IDSCacheCredibleSnapshot
import kd.bos.olapServer2.storages.dynamicCalcAndStored.toIdArray

object DynamicCalcQuerySessionBuilder {
    /**
     * 创建执行查询的会话对象
     *
     * @param cubeWorkspace
     * @param resourcePool
     * @param query
     * @param isParallel
     * @param isSimpleFilter
     * @param needDynamicCalc 是否有动态计算项参与
     * @return 查询会话
     */
    fun createQuerySession(
        cubeWorkspace: CubeWorkspace,
        resourcePool: ByteBufferResourcePool,
        query: Query,
        isParallel: Boolean,
        isSimpleFilter: Boolean,
        needDynamicCalc: BoxedBoolean = BoxedBoolean()
    ): IQuerySession {
        val cube = cubeWorkspace.metadata
        val requireDS = cube.requireDS
        // When dynamic calculation is disabled globally or the query excludes its results, only
        // the optimized plain session is used.
        if (dynamicCalcEnabled && !query.excludeDynamicCalcResult) {
            if (requireDS && isOutputDS(query) && isOutputOnlyFirstMeasure(query)) {
                val latestPartitionSet = cubeWorkspace.dsCacheCredibleSnapshot
                // The flag pair tells the filter expansion whether DS members are computed
                // dynamically, read from cached entities, or both.
                val (forDSAsD, forDSAsS) = confirmScenario(latestPartitionSet)
                val helper = ExpandedDimensionFilter(query.filter, cube, query.includeDynamicMemberWhenNullFilter, forDSAsD, forDSAsS)
                // With nothing to calculate and no junk-data exclusion, the query is answered from
                // the base partitions only.
                if (!helper.containCalc && !query.excludeJunkDataWhenOnlyQueryBase) {
                    return createQuerySession4Base(query, cubeWorkspace, isParallel)
                }

                // Out-parameter telling the caller that a dynamic-calculation session was chosen.
                needDynamicCalc.value = true
                return DSCacheQuerySession(cubeWorkspace, resourcePool, query, latestPartitionSet, helper, isParallel, isSimpleFilter)
            }

            val helper = ExpandedDimensionFilter(query.filter, cube, query.includeDynamicMemberWhenNullFilter)
            if (!helper.containCalc && !query.excludeJunkDataWhenOnlyQueryBase) {
                // DS cubes still restrict the query to base partitions; other cubes send the
                // optimized query straight to the workspace.
                return if (requireDS) {
                    createQuerySession4Base(query, cubeWorkspace, isParallel)
                } else {
                    cubeWorkspace.createQuerySession(queryOptimize(query), isParallel)
                }
            }

            needDynamicCalc.value = true
            return DynamicCalcSession.create4OnlyDSAsD(cubeWorkspace, resourcePool, query, helper, isSimpleFilter, isParallel)
        }

        return cubeWorkspace.createQuerySession(queryOptimize(query), isParallel)
    }

    /**
     * Repeats the branch tests of createQuerySession without building a session, so both must
     * change together to keep their answers consistent.
     */
    fun containCalc(cubeWorkspace: CubeWorkspace, query: Query): Boolean {
        val cube = cubeWorkspace.metadata
        val requireDS = cube.requireDS
        if (dynamicCalcEnabled && !query.excludeDynamicCalcResult) {
            if (requireDS && isOutputDS(query) && isOutputOnlyFirstMeasure(query)) {
                val snapshot = cubeWorkspace.dsCacheCredibleSnapshot
                val (forDSAsD, forDSAsS) = confirmScenario(snapshot)
                val helper = ExpandedDimensionFilter(query.filter, cube, query.includeDynamicMemberWhenNullFilter, forDSAsD, forDSAsS)
                return helper.containCalc || query.excludeJunkDataWhenOnlyQueryBase
            }

            val helper = ExpandedDimensionFilter(query.filter, cube, query.includeDynamicMemberWhenNullFilter)
            return helper.containCalc || query.excludeJunkDataWhenOnlyQueryBase
        }

        return false
    }

    private fun createQuerySession4Base(query: Query, cubeWorkspace: CubeWorkspace, isParallel: Boolean): IQuerySession {
        // Optimizes the filter in place before wrapping, so the partition wrapper encloses the
        // optimized filter.
        queryOptimize(query)
        // Limits the query to the cube's base partition ids.
        query.filter = PartitionFilter.wrap(query.filter, cubeWorkspace.metadata.basePartitionItems.toIdArray())
        return cubeWorkspace.createQuerySession(query, isParallel)
    }

    private fun confirmScenario(snapshot: IDSCacheCredibleSnapshot): Pair<Boolean, Boolean> {
        // Example: with some credible pairs and zero not-credible partitions the result is (false,
        // true), meaning cached entities only.
        return if (snapshot.crediblePartitionPairs.isEmpty()) {
            //不存在可信数据
            Pair(true, false) //仅动态计算
        } else if (snapshot.notCrediblePartitions.size == 0) {
            //仅存在可信数据：全部分页可信
            Pair(false, true) //仅读取缓存的实体
        } else {
            Pair(true, true) //动态计算 + 读取缓存的实体
        }
    }

    private fun isOutputOnlyFirstMeasure(query: Query): Boolean {
        // True only for exactly one measure at position 0; a query selecting just the second
        // measure yields false.
        return query.measures.count == 1 && query.measures[0].position == 0
    }

    private fun isOutputDS(query: Query): Boolean {
        // A query that includes dynamic members when its filter is null counts as DS output
        // without inspecting the filter.
        return if (query.includeDynamicMemberWhenNullFilter) true else isOutputDS(query.filter)
    }

    private fun isOutputDS(filter: Filter?): Boolean {
        if (filter == null) return false

        // Searches the filter tree and is true once any dimension filter's dimension has a DS
        // member; other filter kinds and null give false.
        if (filter is DimensionFilter) {
            return filter.dimension.existAnyDStoredMember
        } else if (filter is ContainerFilter) {
            for (f in filter.children) {
                if (isOutputDS(f)) return true
            }

            return false
        } else {
            return false
        }
    }

    /**
     * Returns the same Query object it changed, not a copy.
     */
    private fun queryOptimize(source: Query): Query {
        //查询优化
        source.filter = ModelOptimizer(source.filter).optimize()
        return source
    }
}
