/*
 * Walks row indexes from start to start+rowCount-1. At each check point it raises
 * forecastingLoading with the range up to the end of the current 65536-row block, or up to the
 * last row if that comes first, reusing one args object for every event.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.common.EventHandlerList

internal class AllRowIndexIterator(start : Long, rowCount :Long) : IRowIndexIterator, IPossibleRowIndexIterator {
   @Suppress("LocalVariableName")
   override val forecastingLoading = EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs>()

   private var _forecastingLoadingCheckPoint = start + 1
   private val forecastingLoadingArgs = ForecastingLoadingRowIndexesEventArgs(0L, 0L)

   private var _currentIndex: Long = start - 1;
   private val _endIndex = start + rowCount;

   override val current: Long
      get() = _currentIndex

   override fun next(): Boolean  {
      ++this._currentIndex;
      if (_forecastingLoadingCheckPoint == _currentIndex)
      {
         // next check point: start of the following 65536-row block
         _forecastingLoadingCheckPoint = _currentIndex + 65536 and 0x7FFFFFFFFFFF0000
         forecastingLoadingArgs.start = _currentIndex;
         forecastingLoadingArgs.end = Math.min(_forecastingLoadingCheckPoint - 1, _endIndex - 1);
         // An event needs at least four rows in the range: rowCount 3 gives range 1..2 and raises
         // no event.
         if (forecastingLoadingArgs.end - forecastingLoadingArgs.start >= 3)
         {
            forecastingLoading.invoke(this, forecastingLoadingArgs)
         }
      }
      return _currentIndex < _endIndex;
   }

   constructor(rowCount :Long) : this(0L, rowCount)
}
