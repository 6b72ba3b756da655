/*
 * Reads one member position per row from an int list at the iterator's current row index. When the
 * iterator can announce upcoming row ranges, a handler bulk-loads each range into a reused buffer,
 * so current reads from that cache instead of the list. The companion holds shared counters and
 * their pass ratio.
 */
package kd.bos.olapServer2.selects

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.ForecastingLoadingRowIndexesEventArgs
import kd.bos.olapServer2.query.IPossibleRowIndexIterator
import kd.bos.olapServer2.query.IRowIndexIterator

import org.decimal4j.immutable.Decimal6f

/**
 * 一维选择字段
 */
class DimensionSelectField(private val dimensionName: String, override val dimension: Dimension, private val list: IImmutableListInt, private val rowIndexItr: IRowIndexIterator) : IDimensionSelectFieldV1 {
    /**
     * The handler is subscribed only for forecasting iterators. Otherwise every read goes to the
     * list.
     */
    init {
        if (rowIndexItr is IPossibleRowIndexIterator) {
            rowIndexItr.forecastingLoading += ::onForecastingLoading
        }
    }

    /**  已缓存的查询开始行索引 */
    private var _cachedStartRowIndex: Long = -1
    /** 已缓存的查询结束行索引 */
    private var _cachedEndRowIndex: Long = -1
    /** 已缓存的数据 */
    private var _cachedValues: IntArray = emptyIntArray

    protected fun onForecastingLoading(sender: IPossibleRowIndexIterator, e: ForecastingLoadingRowIndexesEventArgs) {
        // The range is inclusive: start 10 and end 19 give len 10. toIntExact throws if the span
        // overflows an Int.
        val len = Math.toIntExact(e.end - e.start + 1)
        if (len in 1..65536) {
            var arr = this._cachedValues
            // The buffer only grows, to at least 64 slots. Ranges outside 1..65536 keep the
            // previous cache.
            if (arr.size < len) {
                arr = IntArray(Math.max(len, 64))
                this._cachedValues = arr
            }
            this.list.batchGet(e.start, e.end, arr)
            this._cachedStartRowIndex = e.start
            this._cachedEndRowIndex = e.end
        }
    }

    override val name: String get() = dimensionName

    override val current: Int get() {
        val rowIndex = rowIndexItr.current
        val l = this._cachedStartRowIndex
        // The -1 defaults make this check fail for non-negative rows until a load happens.
        if (rowIndex <= this._cachedEndRowIndex && l <= rowIndex) {
            return this._cachedValues[(rowIndex - _cachedStartRowIndex).toInt()]
        }
        return list[rowIndex]
    }

    companion object {
        val totalCount = AtomicLong()
        val passCount = AtomicLong()
        val loadCount = AtomicLong()

        /**
         * This is zero while passCount is 0, and otherwise passCount divided by totalCount. For
         * example, 3 of 4 gives 0.75.
         */
        val rate: Decimal6f get() = if(passCount.get() == 0L) {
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
