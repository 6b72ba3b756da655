/*
 * Lets several consumers drain one shared long iterator by copying up to 512 values at a time
 * under a lock on the source, then serving them from a private buffer. While serving, it finds
 * runs of consecutive values in each batch. For any run of four or more, it raises
 * forecastingLoading with the run's first and last value.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.ILongIterator
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.query.ForecastingLoadingRowIndexesEventArgs
import kd.bos.olapServer2.query.IPossibleRowIndexIterator
import kd.bos.olapServer2.query.IRowIndexIterator

class LongBatchLockedResourceIterator<TSource: ILongIterator>(private val source: TSource) : IRowIndexIterator, IPossibleRowIndexIterator {
    private val cacheArray = LongArray(512)
    private var _current:Long = 0
    private var _size: Int = 0
    private var _index: Int = 0
    override val forecastingLoading: EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs> = EventHandlerList()
    private var _forecastingLoadingCheckPoint:Int = -1

    /**
     * Locking on the source lets only one consumer pull at a time, and the return value is the
     * number of values copied. Resetting the checkpoint to 0 makes the first value of the new
     * batch start a run check.
     */
    private fun load(array: LongArray, size: Int): Int {
        synchronized(source) {
            var realSize = 0
            while (realSize < size && source.next()) {
                array[realSize++] = source.current
            }
            //到此返回的都可以设置checker
            //不修改_index，为下面nextRange铺路，从下面进入开始往下移动
            _forecastingLoadingCheckPoint = 0
            return realSize
        }
    }

    private fun loadArray(): LongArray {
        _size = load(cacheArray, cacheArray.size)
        _index = 0
        return cacheArray
    }

    override fun next(): Boolean {
        var array = cacheArray
        if (_index >= _size) {
            array = loadArray()
            if (_size == 0) return false
        }
        _current = array[_index]
        // Scanning happens only at the checkpoint, which then moves past the run, so each run is
        // examined once.
        if (_forecastingLoadingCheckPoint == _index) nextRange(array, _size)
        ++_index
        return true
    }

    private fun nextRange(array: LongArray, size: Int) {
        var i = _index
        val start = array[i]
        var next = start + 1
        // For a buffer [10,11,12,13,20] at index 0, next reaches 14 at i=4. Since 14-10=4, an
        // event for 10..13 fires and the checkpoint becomes 4. The single-value run at 20 fires no
        // event.
        while ((++i) < size && array[i] == next) ++next
        if (next - start >= 4L) {
            e.start = start
            e.end = next - 1
            forecastingLoading(this, e)
        }
        _forecastingLoadingCheckPoint = i   //设置下一次鉴定点
    }

    override val current: Long
        get() = _current

    init {
        require(cacheArray.isNotEmpty())
        _current = cacheArray[0]
    }

    /**
     * One event object is reused for every event, so a listener that keeps it sees later events
     * overwrite its start and end.
     */
    private val e = ForecastingLoadingRowIndexesEventArgs(0, 0)
}
