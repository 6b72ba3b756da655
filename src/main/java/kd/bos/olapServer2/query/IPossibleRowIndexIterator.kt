package kd.bos.olapServer2.query

import kd.bos.olapServer2.common.EventHandlerList

/**
 * A row index iterator that announces runs of row indexes it is about to yield, so readers can load
 * their values ahead.
 */
interface IPossibleRowIndexIterator {
    val forecastingLoading: EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs>
}
