/*
 * Iterates row indexes over ranges taken one at a time from a Spliterator, walking each range with
 * an AllRowIndexIterator. forecastingLoading events from the active range are re-raised with this
 * iterator as sender. On each switch the handler is removed from the old range and added to the
 * new one, so only the active range forwards events.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.common.EventHandlerList

internal class AllRowParallelIndexIterator(private val spliterator: Spliterator) : IRowIndexIterator,
        IPossibleRowIndexIterator {

   override val forecastingLoading = EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs>()
   private var _currentItr: IRowIndexIterator = IRowIndexIterator.Empty

   private fun onRangeForecastingLoading(
      sender: IPossibleRowIndexIterator,
      e: ForecastingLoadingRowIndexesEventArgs
   ) {
      forecastingLoading.invoke(this, e)
   }

   override val current: Long
      get() = _currentItr.current

   override fun next(): Boolean {
      return _currentItr.next() || getNextRange().next()
   }

   private fun getNextRange(): IRowIndexIterator {

      val forecastingLoadingItr = _currentItr as? IPossibleRowIndexIterator
      forecastingLoadingItr?.forecastingLoading?.minusAssign(this::onRangeForecastingLoading);

      val nextRange = spliterator.nextRange()
      // A zero-count range installs IRowIndexIterator.Empty, and next returns that iterator's own
      // next result.
      _currentItr = if (nextRange.count == 0L)
         IRowIndexIterator.Empty
      else
         AllRowIndexIterator(nextRange.start, nextRange.count);

      val newForecastingLoadingItr = _currentItr as? IPossibleRowIndexIterator
      newForecastingLoadingItr?.forecastingLoading?.plusAssign(this::onRangeForecastingLoading)
      return _currentItr
   }
}
