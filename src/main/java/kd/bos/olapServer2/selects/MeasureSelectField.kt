/*
 * Reads measure values for the row that a row-index iterator points at, from an immutable column
 * list. When the iterator can announce the row range it is about to visit, the field subscribes at
 * construction and copies that range into an array. The current getter then looks first in that
 * range cache, then in a one-entry memo of the last row read, and only then in the list. The
 * companion holds process-wide counters and a derived ratio.
 */
package kd.bos.olapServer2.selects

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.query.ForecastingLoadingRowIndexesEventArgs
import kd.bos.olapServer2.query.IPossibleRowIndexIterator
import kd.bos.olapServer2.query.IRowIndexIterator

import org.decimal4j.immutable.Decimal6f

internal class MeasureSelectField(override val name: String, list: IImmutableList<Any?>, private val rowIndexItr: IRowIndexIterator) : IMeasureSelectField {
    private val list = list
    init {
        if (rowIndexItr is IPossibleRowIndexIterator) {
            rowIndexItr.forecastingLoading += ::onForecastingLoading
        }
    }

    // Preloads the values of the announced row range into the cache.
    private fun onForecastingLoading(sender: IPossibleRowIndexIterator, e: ForecastingLoadingRowIndexesEventArgs) {
        // toIntExact throws if the range size overflows an Int. For start 100 and end 149, len is
        // 50.
        val len = Math.toIntExact(e.end - e.start + 1L)
        // Only ranges of 1 to 65535 rows are cached; any other size leaves the previous cache in
        // place.
        if (len in 1 until 65536) {
            var arr = _cachedValues
            if (arr.size < len) {
                // The array only grows and is never smaller than 64 slots, so len 50 with an empty
                // array allocates 64. Slots past len keep stale values but are never read, because
                // lookups are bounded by the cached end.
                arr = arrayOfNulls(Math.max(len, 64))
                _cachedValues = arr
            }

            var j = 0
            for (i in e.start..e.end) {
                arr[j++] = list[i]
            }
            // The bounds are set after the copy, so they always describe rows that are already in
            // the array.
            _cachedStartRowIndex = e.start
            _cachedEndRowIndex = e.end
        }
    }

    /**
     * Both -1 at start, so no row index of 0 or more lies in the empty cached range.
     */
    private var _cachedStartRowIndex = -1L
    private var _cachedEndRowIndex = -1L
    private var _cachedValues = arrayOf<Any?>()

    private var _lastIdx = -1L
    private var _lastValue: Any? = undefined
    override val current: Any?
        get() {
            var current = rowIndexItr.current
            var l = _cachedStartRowIndex;
            // For a cached range of 100 to 149, row 120 is served from slot 20.
            if (current <= _cachedEndRowIndex && l <= current) {
                return _cachedValues[(current - _cachedStartRowIndex).toInt()]
            }
            // The memo catches repeated reads of the same row that fall outside the cached range.
            if (_lastIdx == current) {
                return _lastValue;
            }

            _lastIdx = current;
            _lastValue = list[current];
            return _lastValue
        }

    companion object {
        val totalCount = AtomicLong()
        val passCount = AtomicLong()
        val loadCount = AtomicLong()
        val rate: Decimal6f
            get() = if (passCount.get() == 0L) {
                Decimal6f.ZERO
            } else {
                Decimal6f.valueOf(passCount.get()).divide(Decimal6f.valueOf(totalCount.get()))
            }

        fun resetStatisticalInfo() {
            totalCount.set(0)
            passCount.set(0)
            loadCount.set(0)
        }
    }
}
