/*
 * The constructor ORs together one AND condition per unit target, narrows the result with the
 * computing level's filter, and opens a query session over all dimensions with row indexes. Each
 * job reads the matching rows, builds a full key per row, drops locked rows, and finds the unit
 * whose target contains the key. It then hands the key, the unit sequence and the row index to a
 * shared target-list writer. With no usable target, the task closes itself during construction and
 * never queries.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 找出主立方体中已经存在的计算目标行，作为没有因子值的目标写入共享目标列表，
 * 使它们也被重新计算（因子都没有值时结果为空）。数据锁定范围内的行跳过。
 * 沙箱中的行号不能直接更新，这时按键新增或更新（行号 -2）。
 */
class ExistTargetComputingTask(
    private val computingWorkspace: ComputingWorkspace,
    private val units: UnitDependencyMapperContainer.UnitContainer,
    private val isSandboxEnv: Boolean
) : ComputingTask() {
    private val _dataLockFilter: IDimensionKeysFilter = computingWorkspace.ctx.dataLockFilter
    private val _querySession: IQuerySession?

    init {
        val cube = computingWorkspace.cube
        val dims = cube.dimensions
        val orFilter = OrFilter()
        for (unit in units) {
            joinTargetFilter(unit.target, dims, orFilter)
        }

        // No target condition means no query; close() marks the task closed, so executeJob never
        // reaches the !! below.
        _querySession = if (!orFilter.hasChildren) {
            close()
            null
        } else {
            val queryBuilder = QueryBuilder(cube)
            val query = queryBuilder.query
            queryBuilder.addFilter(computingWorkspace.computingLevel.filter)
            // When a level filter exists, the two filters are ANDed; otherwise the target filter
            // is the whole query filter.
            val targetFilter = optimizeSameDimension(orFilter)
            query.filter = query.filter?.let {
                val filter = AndFilter()
                filter.add(it)
                filter.add(targetFilter)
                filter
            } ?: targetFilter
            // Every dimension is selected so that each row yields a complete key for RowKeyReader.
            for (dimension in dims) {
                query.dimensions.add(dimension)
            }
            query.includeRowIndexField = true
            query.excludeDynamicCalcResult = true
            computingWorkspace.cubeWorkspace.createQuerySession(query, true)
        }
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val cube = computingWorkspace.cube
        val mapper = units.createMapper()
        _querySession!!.createReader().use { reader ->
            val rowIndexField = reader.selectFields["__rowIndex__"] as IRowIndexSelectField
            val rowKeyReader = RowKeyReader(cube, reader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray())
            val writer = computingWorkspace.sharedResourceContainer.createTargetListWriter()
            val continueToken = CancellableToken.continueToken
            while (reader.next() && continueToken.canContinue()) {
                val key = SimpleRowKey(cube)
                rowKeyReader.fill(key.array)
                if (_dataLockFilter.match(key)) continue

                // The key is matched against unit targets to pick the unit whose sequence is
                // written.
                val factorUnit = mapper.findUnitByTarget(key)
                val rowIndex = if (isSandboxEnv) -2L else rowIndexField.current
                writer.add(key, factorUnit.unitSequence, rowIndex, -1, null)
            }
            // Rows collected before a cancellation are still written.
            writer.flush()
        }
    }

    override fun closeCore() {
        _querySession?.close()
    }

    companion object {
        /**
         * 把一个目标的覆盖成员作为一个“且”条件加入 orFilter；范围为空或不覆盖任何维度的目标不加入。
         */
        fun joinTargetFilter(target: OverrideData, dims: DimensionCollection, orFilter: OrFilter) {
            // An empty-scope target can match no key, so it adds nothing.
            if (target.isEmptyScope()) return
            val andFilter = AndFilter()
            for (i in 0 until target.count) {
                val memberIndex = target[i]
                // Only overridden dimensions add a condition, so Material=001 and Contract=c1001
                // become In(Material,001) AND In(Contract,c1001).
                if (memberIndex >= 0) {
                    val dimension = dims[i]
                    andFilter.add(In(dimension, dimension.members[memberIndex]))
                }
            }
            // A target that overrides no dimension, such as a measure-only override, would give an
            // empty AND and is left out.
            if (andFilter.hasChildren) {
                orFilter.add(andFilter)
            }
        }

        /**
         * 各“且”条件都只筛选同一个维度时，合并为该维度上的一个成员过滤器；只有一个条件时直接返回它。
         * 其他情况返回原过滤器。
         */
        fun optimizeSameDimension(orFilter: OrFilter): Filter {
            val children = orFilter.children.toList()
            // A lone condition is detached from orFilter and returned as is.
            if (children.size == 1) {
                val child = children[0]
                orFilter.remove(child)
                return child
            }
            var merged: DimensionFilter? = null
            for (child in children) {
                // Any child that is not a one-condition AND over a DimensionFilter keeps the
                // original OR.
                if (child !is AndFilter || child.size != 1) return orFilter
                val dimensionFilter = child.children.first() as? DimensionFilter ?: return orFilter
                if (merged == null) {
                    merged = DimensionFilter(dimensionFilter.dimension)
                } else if (merged.dimension !== dimensionFilter.dimension) {
                    return orFilter
                }
                merged.members.addAll(dimensionFilter.members)
            }
            // merged is null only when there were no children.
            return merged ?: orFilter
        }
    }
}
