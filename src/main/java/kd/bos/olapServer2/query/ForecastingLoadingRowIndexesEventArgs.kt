package kd.bos.olapServer2.query

import kd.bos.olapServer2.common.EventArgs

/**
 * The rows start through end (both inclusive) that an iterator is about to yield.
 */
class ForecastingLoadingRowIndexesEventArgs(var start: Long, var end: Long) : EventArgs()
