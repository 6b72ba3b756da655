/*
 * Narrows the mapping rows of one piecewise expression. Each registered row belongs to one pair,
 * and match keeps only the rows of the first pair whose scope covers the key. add registers pairs
 * in descending priority. copy remaps row indices after renumbering, and the equality and hash
 * methods compare unit, rows and the chained next filter.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit

/**
 * 分段函数的映射行过滤器
 */
internal class PiecewiseExpressionMappingRowFilter(val unit: PiecewiseExpressionUnit) :
    IMappingRowFilter {
    override var next: IMappingRowFilter? = null
    private var items = LongArray(0)

    private inline fun LongArray.foreach(action: (PiecewisePairToRowIndex) -> Unit) {
        for (v in this) action(PiecewisePairToRowIndex(v))
    }

    private fun getPair(pairIndex: Int) = unit.expressions[pairIndex]

    fun add(pairIndex: Int, rowIndex: Int) {
        //需要按优先级降序排序
        val parentNode = getPair(pairIndex)
        if (items.isNotEmpty()) {
            val top = PiecewisePairToRowIndex(items.last())
            // Throws IllegalArgumentException for a pair with higher priority than the last one
            // added, which keeps items in descending priority order.
            require(parentNode.priority <= getPair(top.pairIndex).priority)
        }
        items += PiecewisePairToRowIndex(pairIndex, rowIndex).raw
    }

    override fun match(factor: IDimensionKeys, result: LocalSafeArray) {
        for ((pairIndex, pair) in unit.expressions.withIndex()) {
            val scope = pair.scope
            // A null scope counts as in range, so that pair wins if reached.
            if (scope?.test(factor) == false) continue //不在范围内
            items.foreach {
                if (pairIndex != it.pairIndex) result.removeAt(it.mappingRowIndex)
            }
            return
        }
        //不适用于任何分段对
        items.foreach {
            result.removeAt(it.mappingRowIndex)
        }
    }

    override fun copy(filter: INumberSetFilter, rowsIndexMapping: IntArray): IMappingRowFilter? {
        // Returns this unless some row index changes. For example, a mapping of [1, 0] turns row 1
        // into row 0 and forces a remapped copy.
        if (!filter.match(unit.target.position)) return null
        val dirty = items.any {
            val indexOfMappingRow = PiecewisePairToRowIndex(it).mappingRowIndex
            indexOfMappingRow != rowsIndexMapping[indexOfMappingRow]
        }
        return if (dirty) {
            val newItems = items.map {
                val item = PiecewisePairToRowIndex(it)
                PiecewisePairToRowIndex(item.pairIndex, rowsIndexMapping[item.mappingRowIndex]).raw
            }.toLongArray()
            PiecewiseExpressionMappingRowFilter(unit).apply { items = newItems }
        } else this
    }

    override fun contentEquals(other: IMappingRowFilter): Boolean = this === other
            || other is PiecewiseExpressionMappingRowFilter && unit === other.unit
            && items.contentEquals(other.items)
            && next.contentEquals(other.next)

    override fun contentHashCode(): Int {
        var hash = items.contentHashCode()
        hash = 31 * hash + unit.hashCode()
        next?.let { hash = 31 * hash + it.contentHashCode() }
        return hash
    }

    /**
     * The pair index goes in the low 32 bits and the row index in the high 32 bits. Pair 2 with
     * row 5 gives (5 shl 32) or 2, which is 21474836482.
     */
    @JvmInline
    private value class PiecewisePairToRowIndex(val raw: Long) {
        constructor(pairIndex: Int, mappingRowIndex: Int) : this(
            pairIndex.toLong() or (mappingRowIndex.toLong() shl Integer.SIZE)
        )

        val pairIndex: Int get() = raw.toInt()
        val mappingRowIndex: Int get() = (raw shr Integer.SIZE).toInt()
    }
}
