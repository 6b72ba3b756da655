/*
 * Turns an optional filter tree into a tree of task nodes once, at construction, and then builds
 * row-index iterators over a bitmap resource container for each query. Every node yields two views
 * of its filter: an index scanner that narrows which long words are visited, and an immutable
 * bitmap that tests single rows. `build` joins both views into one sequential iterator, while
 * `buildForParallel` passes the node tree and a spliterator to parallel iterators. When the
 * container's row-valid bitmap is not all-valid, it is combined with the filter so that rows must
 * pass both.
 */
package kd.bos.olapServer2.query

import java.util.ArrayList

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.storages.pools.TaskResourceContainer

class QueryExecutionPlan(val rowCount: Long, val filter: Filter?) {
    /**
     * Word count from `bitCountToLongCount`; index scanning and validity lookups run over `0 until
     * longCount` rather than over rows.
     */
    private val longCount: Long = rowCount.bitCountToLongCount()
    /**
     * Built eagerly, so a filter type with no task node makes the constructor throw
     * `NotSupportedException`.
     */
    private val _rootNode: ITaskNode? = if (filter == null) null else createTaskNode(filter)
    /**
     * Read by the lazy spliterators on first access, so its value at that moment fixes their
     * segment length.
     */
    private var _parallelSegmentLength: Long = Spliterator.defaultSegmentLength
    /**
     * Without a filter this splits rows directly; with a filter it splits long words, because
     * filtered work is driven by word-level scanners.
     */
    private val _spliterator by lazy { if (filter == null) Spliterator(rowCount, _parallelSegmentLength) else Spliterator(longCount, _parallelSegmentLength) }
    /**
     * Always splits long words; with a filter it reuses `_spliterator`, which already covers
     * `longCount`.
     */
    private val _longSpliterator by lazy { if (filter == null) Spliterator(longCount, _parallelSegmentLength) else _spliterator }

    fun build(res: IBitmapResourceContainer): IRowIndexIterator {
        // An empty table returns before the container is asked for anything.
        if (rowCount == 0L) {
            return IRowIndexIterator.Empty
        }
        val rowValidQueryBitmap = res.getRowValidQueryBitmap()
        if (rowValidQueryBitmap is AllValidQueryBitmap) {
            if (_rootNode == null) {
                return AllRowIndexIterator(rowCount)
            }
            // The scanner, bounded to words `[0, longCount)`, proposes candidate words, and
            // `ValidValueIterator` keeps only the rows set in the filter bitmap.
            val rangeIndexes = IndexIterator(_rootNode.createIndexScanner(res), 0, longCount)
            return RowIndexIterator(ValidValueIterator(_rootNode.createBitmap(res), rangeIndexes))
        }
        if (_rootNode == null) {
            // With no filter but partial validity, the valid rows are the set bits of the validity
            // bitmap across all words.
            return RowIndexIterator(rowValidQueryBitmap.getValidValues(0 until longCount))
        }
        val rangeIndexes = IndexIterator(_rootNode.createIndexScanner(res), 0, longCount)
        // The scanner still comes from the filter alone, but row tests use the AND of the filter
        // and validity bitmaps.
        val andBitmap = ImmutableAndBitmap2(_rootNode.createBitmap(res), rowValidQueryBitmap)
        return RowIndexIterator(ValidValueIterator(andBitmap, rangeIndexes))
    }

    fun buildForParallel(res: IBitmapResourceContainer): IRowIndexIterator {
        if (rowCount == 0L) {
            return IRowIndexIterator.Empty
        }
        val rowValidQueryBitmap = res.getRowValidQueryBitmap()
        if (rowValidQueryBitmap is AllValidQueryBitmap) {
            if (_rootNode == null) {
                return AllRowParallelIndexIterator(_spliterator)
            }
            return ParallelRowIndexIterator(res, _spliterator, _rootNode)
        }
        // `_rootNode` may be null here; the validity bitmap is passed along and splitting is
        // always by long words.
        return ParallelRowIndexIterator(res, _longSpliterator, _rootNode, rowValidQueryBitmap)
    }

    private fun createTaskNode(filter: Filter): ITaskNode {
        return when (filter) {
            is OrFilter -> OrTaskNode(filter)
            is AndFilter -> AndTaskNode(filter)
            is DimensionFilter -> DimensionTaskNode(filter)
            else -> throw NotSupportedException()
        }
    }

    /**
     * This is an inner class so that `add` can call `createTaskNode`, which builds child nodes
     * recursively as each node's init runs.
     */
    private abstract inner class TaskNode<T : Filter>(val filter: T) : ITaskNode {
        val children: MutableList<ITaskNode> = ArrayList()
        protected fun add(filter: Filter) {
            children.add(createTaskNode(filter))
        }
    }

    private inner class OrTaskNode(filter: OrFilter) : TaskNode<OrFilter>(filter) {
        init {
            filter.children.forEach { add(it) }
            // Ascending cost puts cheaper, more selective children first in the scanner and bitmap
            // arrays.
            if (children.size > 1) {
                children.sortBy { it.cost }
            }
        }

        override fun createIndexScanner(res: IBitmapResourceContainer): IIndexScanner {
            val array = Array(children.size) { children[it].createIndexScanner(res) }
            return OrIndexScanner(array)
        }

        override fun createBitmap(res: IBitmapResourceContainer): IImmutableBitmap {
            // Exactly two children use the two-input bitmap; any other count, including zero or
            // one, uses the array form.
            return if (children.size == 2)
                ImmutableOrBitmap2(children[0].createBitmap(res), children[1].createBitmap(res))
            else
                ImmutableOrBitmap(Array(children.size) { children[it].createBitmap(res) })
        }

        override val cost: Double
            get() {
                if (children.isEmpty()) {
                    return 0.0
                }
                // This is the union probability under independence, `r + (1 - r) * c`; for
                // example, 0.5 then 0.2 gives 0.5 + 0.5 * 0.2 = 0.6, and no children gives 0.
                var r = children[0].cost
                for (c in 1 until children.size) {
                    r += (1 - r) * children[c].cost
                }
                return r
            }
    }

    private inner class AndTaskNode(filter: AndFilter) : TaskNode<AndFilter>(filter) {
        init {
            filter.children.forEach { add(it) }
            if (children.size > 1) {
                children.sortBy { it.cost }
            }
        }

        override fun createIndexScanner(res: IBitmapResourceContainer): IIndexScanner {
            val array = Array(children.size) { children[it].createIndexScanner(res) }
            return AndIndexScanner(array)
        }

        override fun createBitmap(res: IBitmapResourceContainer): IImmutableBitmap {
            return if (children.size == 2)
                ImmutableAndBitmap2(children[0].createBitmap(res), children[1].createBitmap(res))
            else
                ImmutableAndBitmap(Array(children.size) { children[it].createBitmap(res) })
        }

        override val cost: Double
            get() {
                // The product of child costs, for example 0.5 * 0.2 = 0.1; with no children the
                // cost is 1.0.
                var r = 1.0
                for (c in children) {
                    r *= c.cost
                }
                return r
            }
    }

    private inner class DimensionTaskNode(filter: DimensionFilter) : TaskNode<DimensionFilter>(
        filter
    ) {
        override fun createIndexScanner(res: IBitmapResourceContainer): IIndexScanner {
            // An empty member list gets the empty scanner without consulting the container.
            return if (filter.members.isEmpty()) EmptyQueryBitmap.indexScanner else res.getIndexScanner(filter.dimension, filter.members)
        }

        override fun createBitmap(res: IBitmapResourceContainer): IImmutableBitmap {
            return if (filter.members.isEmpty()) EmptyQueryBitmap else res.getImmutableBitmap(filter.dimension, filter.members)
        }

        override val cost: Double
            get() {
                // This is the fraction of the dimension's real members that are selected, for
                // example 10 / 100 = 0.1.
                val x = filter.members.size * 1.0 / filter.dimension.members.realCount
                // Lists longer than `usingBitmapIndexMaxMemberCount` are weighted 1.2, shorter
                // ones 0.5; so 10 of 100 members costs 0.05 below the limit and 0.12 above it.
                val c = if (filter.members.size > TaskResourceContainer.usingBitmapIndexMaxMemberCount) 1.2 else 0.5
                return c * x
            }
    }


    /**
     * Nodes are compared by `cost` and must build a scanner and a bitmap from the same container.
     */
    interface ITaskNode {
        val cost: Double
        fun createIndexScanner(res: IBitmapResourceContainer): IIndexScanner
        fun createBitmap(res: IBitmapResourceContainer): IImmutableBitmap
    }

}
