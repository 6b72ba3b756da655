/*
 * Records per-command statistics in a long array indexed by CommandStatisticsItem.index, where -1
 * marks an unset slot. Time items also set the current state, while inc adds TimeSpan and Amount
 * items atomically. Both reportState and inc notify StandardCommandStatistics.stateChanged.
 * Iteration pairs each slot with its item in index order.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits

class CommandStatistics
    : Iterable<Pair<CommandStatisticsItem, Long>>
        , ICommandStatistics
        , ICommandTransactionStatistics {
    override var transactionVersion: Long = -1
        private set

    private val _values : LongArray
    override val beginNanoTime: Long
    override var currentState: CommandStatisticsItem
        private set

    constructor() {
        val length = CommandStatisticsItem.allCommandStatisticsTypes.size
        _values = LongArray(length) { -1 }
        beginNanoTime = System.nanoTime()
        // The begin slot holds wall-clock milliseconds, while beginNanoTime keeps the monotonic
        // start used for elapsed times.
        _values[CommandStatisticsItem.begin.index] = System.currentTimeMillis()
        currentState = CommandStatisticsItem.begin
    }

    override fun getState(item: CommandStatisticsItem): Long {
        val length = _values.size
        // An out-of-range index reads as -1, the same as an unset slot.
        return if (item.index in 0 until length) _values[item.index] else -1
    }

    override fun executeTime(): Long {
        val f = CommandStatisticsItem.end.index
        // While end is unset the command counts as still running, so the elapsed time is measured
        // up to the current time.
        return if (_values[f] < 0) {
            StandardCommandStatistics.getCurrentTime() - beginNanoTime
        } else {
            _values[f] - beginNanoTime
        }
    }

    override fun reportState(newState: CommandStatisticsItem, value: Long) {
        if (newState.dataType == CommandStatisticsItem.CommandStatisticsTypes.Time) {
            currentState = newState
        }
        // An item with a negative index still changes the current state and notifies, but stores
        // nothing.
        if (newState.index >= 0) {
            _values[newState.index] = value;
        }
        StandardCommandStatistics.stateChanged(this, newState)
    }

    override fun inc(state: CommandStatisticsItem, delta: Long) {
        require(state.dataType == CommandStatisticsItem.CommandStatisticsTypes.TimeSpan ||
                state.dataType == CommandStatisticsItem.CommandStatisticsTypes.Amount)
        if (state.index >= 0) {
            var current: Long
            var newValue: Long
            // lock-free update; a negative value means unset, so the first delta replaces it
            do {
                current = Bits.getVolatile(_values, state.index)
                newValue = if (current < 0) delta else current + delta
            } while (!Bits.compareAndSet(_values, state.index, current, newValue))
            StandardCommandStatistics.stateChanged(this, state);
        }
    }

    override fun updateTransactionVersion(newTransactionVersion: Long) {
        transactionVersion = newTransactionVersion;
    }

    override fun iterator(): Iterator<Pair<CommandStatisticsItem, Long>> {
        // Relies on allCommandStatisticsTypes having exactly one entry per slot, in index order.
        return _values.asSequence().mapIndexed { index: Int, l: Long
             -> Pair(CommandStatisticsItem.allCommandStatisticsTypes[index],l) }.iterator()
    }
}
