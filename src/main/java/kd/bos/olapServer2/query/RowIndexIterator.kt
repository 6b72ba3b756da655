/*
 * Walks a sparse bitmap supplied as pairs of a word index and a 64-bit word, and yields the
 * absolute position of each set bit. Within a word it jumps between runs of consecutive set bits.
 * It raises forecastingLoading with a start..end position range for dense words or for runs of
 * four or more bits, so listeners can preload those rows. next calls nextSetBit, which falls back
 * to nextRange within the word and then to nextLong for the following word.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexValueIterator
import kd.bos.olapServer2.common.EventHandlerList

class RowIndexIterator(
    private val longIterator: IIndexValueIterator
) : IRowIndexIterator,
    IPossibleRowIndexIterator
 {
    override val forecastingLoading = EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs>()

    private val forecastingEventArgs = ForecastingLoadingRowIndexesEventArgs(0, 0)

    private fun onForecastingLoading(start: Long, end: Long) {
        forecastingEventArgs.start = start
        forecastingEventArgs.end = end
        forecastingLoading.invoke(this, forecastingEventArgs)
    }

    // Restores the initial state. With _start and _end both 64, the first nextSetBit goes to
    // nextRange, which fails, so next pulls a word through nextLong.
    fun reset() {
        _allowForecastingLoadingEvent = true
        _longIndex = 0
        _value = 0
        _current = -1
        _start = 64
        _end = 64
    }

    private var _allowForecastingLoadingEvent = true
    private var _longIndex: Long = 0
    private var _value: Long = 0
    private var _current: Long = -1

    /** 当前bit的开始位置计数  */
    private var _start = 64

    /** 当前bit的终了位置计数  */
    private var _end = 64

    override val current: Long
        get() = _current

    private fun nextSetBit(): Boolean {
        if (_start >= _end) {
            if (!nextRange()) return false
        }
        // Example: word index 3 and bit 5 give 3*64+5 = 197.
        _current = (_longIndex shl 6) + _start
        _start++
        return true
    }

    /**
     * 确定下一段有效bit数据区间
     *
     * @return true:存在.false:不存在下一段了
     */
    private fun nextRange(): Boolean {
        // After a run, _start equals _end, which is a clear bit, so the search resumes one bit
        // above it. A _start of -1 set by nextLong makes the search begin at bit 0.
        if (_start >= 63) return false
        _start = nextSetBit(_start + 1)
        if (_start >= 64) return false
        // _end is exclusive. For example, set bits 4..9 give _start 4 and _end 10, and a forecast
        // of base+4 to base+9.
        _end = nextClearBit(_start + 1)

        //连续有效bit达到4个时,执行forecastingLoading事件
        if (_allowForecastingLoadingEvent && _end - _start >= 4) onForecastingLoading(
            (_longIndex shl 6) + _start,
            (_longIndex shl 6) + _end - 1
        )
        return true
    }

    private fun nextSetBit(fromIndex: Int): Int {
        // Masking with WORD_MASK shl fromIndex drops the bits below fromIndex. A result of 64
        // means no bit was found.
        val v = _value and (WORD_MASK shl fromIndex)
        return if (v == 0L) 64 else v.countTrailingZeroBits()
    }

    private fun nextClearBit(fromIndex: Int): Int {
        val v = _value.inv() and (WORD_MASK shl fromIndex)
        return if (v == 0L) 64 else v.countTrailingZeroBits()
    }

    override fun next(): Boolean {
        do {
            if (nextSetBit()) {
                return true
            }
        } while (nextLong())
        return false
    }

    /**
     * 使用新的long,来设置_longIndex,_value
     *
     * @return 操作成功返回true,无法再继续操作返回false
     */
    private fun nextLong(): Boolean {
        if (_longIndex >= 0 && longIterator.next()) {
            _longIndex = longIterator.index
            _value = longIterator.value
            // These values make the next nextSetBit call go to nextRange.
            _start = -1
            _end = -2

            //判断 _value 全満的情况
            if (_value == WORD_MASK) {
                // A full word forecasts all 64 positions at once and suppresses the per-run events
                // for this word.
                onForecastingLoading(_longIndex shl 6, (_longIndex shl 6) + 63)
                _allowForecastingLoadingEvent = false
            } else if (_value.countOneBits() >= 32) {
                onForecastingLoading(
                    (_longIndex shl 6) + _value.countTrailingZeroBits(),
                    (_longIndex shl 6) + 64 - _value.countLeadingZeroBits() - 1
                )
                _allowForecastingLoadingEvent = false
            } else {
                // Sparser words fall back to per-run forecasts in nextRange.
                _allowForecastingLoadingEvent = true
            }
            return true
        }
        _longIndex = -2 //写无效的值,防止再调用进入判断而抛异常
        _value = 0
        return false
    }

    companion object {
        /**
         * -0x1L has all 64 bits set.
         */
        private const val WORD_MASK = -0x1L
    }
}
