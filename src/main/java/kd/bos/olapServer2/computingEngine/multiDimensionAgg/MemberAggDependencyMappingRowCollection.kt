/*
 * Holds packed mapping rows as a LongArray plus a singly linked chain of row filters. The chain
 * has one filter per piecewise expression unit and at most one slow-evolving filter, and each
 * filter records the row indexes it governs. mappingRows starts the result from all rows and then
 * lets each filter, in chain order, match it against the given dimension keys. After addRef the
 * collection is frozen and every add throws, while copyWithFilter builds a new, unfrozen
 * collection instead of changing this one.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import java.util.Arrays

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.expressions.SlowEvolvingExpressionUnit

internal class MemberAggDependencyMappingRowCollection(private var rows: LongArray) {

    constructor() : this(LocalSafeArray.emptyLongArray)

    constructor(row: Long) : this(longArrayOf(row))

    private var _filterHeader: IMappingRowFilter? = null
    private var _sharedCount: Int = 0

    /**
     * Returns the backing array itself, and since each add replaces that array, callers see later
     * rows only if they read this property again.
     */
    val mappingRow: LongArray
        get() = rows

    fun add(row: MemberAggDependencyMappingRow) {
        checkStatus()
        rows += row.raw
    }

    /**
     * The index must lie within 0..size. For example, with size 3 and index 1, old rows 1 and 2
     * shift to 2 and 3.
     */
    fun add(index: Int, row: MemberAggDependencyMappingRow) {
        checkStatus()
        val oldSize = rows.size
        rows = rows.copyOf(oldSize + 1)
        System.arraycopy(rows, index, rows, index + 1, oldSize - index)
        rows[index] = row.raw
    }

    fun add(unit: PiecewiseExpressionUnit, pairIndex: Int, factor: AggFactor) {
        if (DebugContext.traceEnabled) {
            require(0 <= pairIndex && pairIndex < unit.expressions.size)
        }

        checkStatus()

        val group = getOrCreateSomeFilter(unit)

        // Captured before add, so it is the index where the new row lands, and the unit's filter
        // records it against pairIndex.
        val rowIndex = rows.size

        add(
            MemberAggDependencyMappingRow.create(
                unit.target.position,
                factor.operator,
                false
            )
        )
        group.add(pairIndex, rowIndex)
    }

    /**
     * Appends at the tail so filters keep their creation order, which is the order mappingRows
     * applies them in.
     */
    private fun <T : IMappingRowFilter> addFilter(filter: T): T {
        val header = _filterHeader
        if (header == null) {
            _filterHeader = filter
        } else {
            var last: IMappingRowFilter = header
            var next = header.next
            while (next != null) {
                last = next
                next = next.next
            }
            last.next = filter
        }
        return filter
    }

    private fun getOrCreateSomeFilter(unit: PiecewiseExpressionUnit): PiecewiseExpressionMappingRowFilter {
        var filter = _filterHeader
        while (filter != null) {
            if (filter is PiecewiseExpressionMappingRowFilter && filter.unit === unit) {
                return filter
            }
            filter = filter.next
        }
        return addFilter(PiecewiseExpressionMappingRowFilter(unit))
    }

    /**
     * Any existing slow-evolving filter is returned, and factorMember is used only when none
     * exists yet.
     */
    private fun getOrCreateSomeFilter(factorMember: Member): SlowEvolvingExpressionMappingRowFilter {
        var filter = _filterHeader
        while (filter != null) {
            if (filter is SlowEvolvingExpressionMappingRowFilter) {
                return filter
            }
            filter = filter.next
        }
        return addFilter(SlowEvolvingExpressionMappingRowFilter(factorMember))
    }

    fun add(factorMember: Member, unit: SlowEvolvingExpressionUnit<*>) {
        checkStatus()
        val targetPosition = unit.target.position
        val rows = mappingRow
        val filter = getOrCreateSomeFilter(factorMember)
        // Registers the trailing run of rows whose target equals the unit's target. For example,
        // targets [3,5,5] with target 5 register indexes 2 and 1, then stop at index 0.
        for (i in rows.indices.reversed()) {
            val row = MemberAggDependencyMappingRow(rows[i])
            if (row.targetMember != targetPosition) {
                break
            }
            filter.add(unit, i)
        }
    }

    fun mappingRows(
        factor: IDimensionKeys,
        result: LocalSafeArray
    ) {
        result.reset(rows)
        var current = _filterHeader
        // With no filters, the result is just all rows and buildResult is skipped.
        if (current != null) {
            do {
                current!!.match(factor, result)
            } while (current!!.next.also { current = it } != null)
            result.buildResult()
        }
    }

    /**
     * Returns null if every row fails the filter, this itself if none fails, and otherwise a new
     * collection whose filters are remapped to the new row indexes.
     */
    fun copyWithFilter(filter: INumberSetFilter): MemberAggDependencyMappingRowCollection? {
        var rowsResult: LongArray? = null
        var rowSize = rows.size

        // Removed rows are marked with 0; valid rows always have the top bit set.
        fun removeRow(i: Int) {
            (rowsResult ?: rows.copyOf(rows.size).also { rowsResult = it })[i] = 0
            rowSize--
        }

        rows.forEachIndexed { i, row ->
            if (!filter.match(MemberAggDependencyMappingRow(row).targetMember)) {
                removeRow(i)
            }
        }

        if (rowSize == 0) {
            return null
        }

        val r2 = rowsResult ?: return this

        // Maps each old row index to its new one. For example, rows [a,b,c] with b removed give
        // new rows [a,c] and mapping [0,0,1], where the slot for b stays 0.
        val rowsIndexMapping = IntArray(rows.size)
        var j = 0
        val rows = LongArray(rowSize)
        rows.forEachIndexed { i, _ ->
            while (r2[j] == 0L) {
                j += 1
            }
            rowsIndexMapping[j] = i
            rows[i] = r2[j]
            j += 1
        }

        val result = MemberAggDependencyMappingRowCollection(rows)
        var current: IMappingRowFilter? = _filterHeader
        while (current != null) {
            // A filter whose copy yields null is dropped from the new chain.
            current!!.copy(filter, rowsIndexMapping)?.let { result.addFilter(it) }
            current = current!!.next
        }
        return result
    }

    /**
     * Only addRef changes the count, and nothing in this class lowers it, so freezing is permanent
     * here.
     */
    val isFrozen get() = _sharedCount > 0

    private fun checkStatus() {
        if (isFrozen) {
            throw NotSupportedException("object is frozen.")
        }
    }

    fun addRef() {
        _sharedCount += 1
    }

    fun contentEquals(other: MemberAggDependencyMappingRowCollection): Boolean {
        return this === other
                || (rows contentEquals other.rows && _filterHeader.contentEquals(
            other._filterHeader
        ))
    }

    fun contentHashCode(): Int {
        var hash = rows.contentHashCode()
        _filterHeader?.let {
            hash = hash * 31 + it.contentHashCode()
        }
        return hash
    }
}
