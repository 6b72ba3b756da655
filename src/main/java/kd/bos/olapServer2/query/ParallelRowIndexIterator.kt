/*
 * Walks the row indexes for one worker by pulling ranges from a shared spliterator and returning
 * only the rows that pass the filters in each range. The first non-empty range builds a
 * RowIndexIterator. With a root node, it is built from the node's index scanner filtered by the
 * node's bitmap, ANDed with validBitmap when one is given; without one, it is built from a plain
 * counter filtered by validBitmap. Later ranges reset that same range iterator and row iterator
 * instead of rebuilding them. Forecast-loading events from the inner iterator are re-raised with
 * this object as sender, and the handler is detached once the ranges run out.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.common.EventHandlerList
import kotlin.collections.LongIterator

internal class ParallelRowIndexIterator(private val res: IBitmapResourceContainer,
                                        private val sharedRangeSpliterator: Spliterator,
                                        private val rootNode: QueryExecutionPlan.ITaskNode?,
                                        private val validBitmap: IImmutableBitmap? = null): IRowIndexIterator, IPossibleRowIndexIterator {
    // Either an IndexIterator or a LongItr, reset for every new range
    private var _currentRangeItr: Any? = null
    private var _currentItr: RowIndexIterator? = null

    private var _current = 0L
    override val current: Long
        get() = _current

    override val forecastingLoading: EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs> =
        EventHandlerList()

    override fun next(): Boolean {
        val currentItr = _currentItr
        if (currentItr != null && currentItr.next()) {
            _current = currentItr.current
            return true
        }
        return tryNextRange()
    }

    /**
     * Skips ranges that yield no rows, and ends with current set to 0 once the spliterator returns
     * an empty range.
     */
    private fun tryNextRange(): Boolean {
        var currentItr = getNextRange()
        while (currentItr != null) {
            if (currentItr.next()) {
                _current = currentItr.current
                return true
            }
            currentItr = getNextRange()
        }
        _currentItr?.let { it.forecastingLoading -= ::onRangeForecastingLoading }
        _current = 0
        return false
    }

    private fun getNextRange(): RowIndexIterator? {
        val currentRange = sharedRangeSpliterator.nextRange()
        // A zero-count range means the shared work is exhausted.
        if (currentRange.count == 0L) {
            return null
        }

        val itr = _currentItr;
        return if (itr == null) {
            val rowIdItr = if (rootNode != null) {
                val indexScanner = rootNode.createIndexScanner(res)
                val bitmap = rootNode.createBitmap(res)

                val rangeIndexes = IndexIterator(indexScanner, currentRange.start, currentRange.count);
                _currentRangeItr = rangeIndexes

                val andBitmap = if (validBitmap == null) bitmap else ImmutableAndBitmap2(bitmap, validBitmap)
                RowIndexIterator(ValidValueIterator(andBitmap, rangeIndexes))
            }
            else {
                // Without a root node, validBitmap does all the filtering, so it must be present
                // and not the all-valid kind.
                require(validBitmap !is AllValidQueryBitmap)
                // LongItr bounds are inclusive, so start 10 with count 3 gives 10..12.
                val rangeIndexes = LongItr(currentRange.start, currentRange.start + currentRange.count - 1)
                _currentRangeItr = rangeIndexes
                RowIndexIterator(validBitmap!!.getValidValues(rangeIndexes))
            }
            rowIdItr.let { it.forecastingLoading += ::onRangeForecastingLoading }
            _currentItr = rowIdItr
            rowIdItr
        } else {
            // Range bounds are updated first, so the row iterator that wraps them reads the new
            // range after its reset.
            val rangeItr = _currentRangeItr
            if (rangeItr != null) {
                when (rangeItr) {
                    is IndexIterator -> rangeItr.reset(currentRange.start, currentRange.count)
                    is LongItr -> rangeItr.reset(currentRange.start, currentRange.start + currentRange.count - 1)
                    else -> throw NotImplementedError()
                }
            }

            itr.reset()
            itr
        }
    }

    private fun onRangeForecastingLoading(sender: IPossibleRowIndexIterator, forecastingEventArgs: ForecastingLoadingRowIndexesEventArgs) {
        forecastingLoading(this, forecastingEventArgs)
    }

    /**
     * Counts from first to last inclusive and can be reused through reset. For example, reset(5,
     * 5) yields 5 once. reset(6, 5) leaves hasNext false and next equal to finalElement, so
     * nextLong throws.
     */
    private class LongItr(first: Long, last: Long) : LongIterator() {
        private var next: Long = 0
        private var finalElement = 0L
        private var hasNext = false

        init {
            reset(first, last)
        }

        fun reset(first: Long, last: Long) {
            finalElement = last
            hasNext = first <= last
            next = if (hasNext) first else finalElement
        }

        override fun hasNext(): Boolean {
            return hasNext
        }

        override fun nextLong(): Long {
            val value = next
            // Stopping at finalElement instead of incrementing past it means last = Long.MAX_VALUE
            // never overflows.
            if (value == finalElement) {
                if (!hasNext) throw NoSuchElementException()
                hasNext = false
            }
            else {
                next++
            }
            return value
        }
    }
}
