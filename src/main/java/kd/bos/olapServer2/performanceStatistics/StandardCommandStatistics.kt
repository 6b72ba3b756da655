/*
 * Records per-command statistics in the ICommandStatistics found in the current OlapContext. Each
 * entry point does nothing when no such context exists; executeAndReportTimeSpanState then just
 * runs the action. Time states record nanoseconds elapsed since the command began. TimeSpan states
 * add up how long actions take.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.OlapContext

internal object StandardCommandStatistics {
    val begin get() = CommandStatisticsItem.begin
    val end get() = CommandStatisticsItem.end
    val stateChanged = EventHandlerList<ICommandStatistics, CommandStatisticsItem>()

    fun createCommandStatistics(): ICommandStatistics = CommandStatistics()

    internal fun getCurrentTime(): Long = System.nanoTime()

    fun reportTimeState(newState: CommandStatisticsItem) {
        require(newState.dataType == CommandStatisticsItem.CommandStatisticsTypes.Time)
        OlapContext.tryGetContext(ICommandStatistics::class.java)?.also {
            it.reportState(
                newState,
                getCurrentTime() - it.beginNanoTime
            )
        }
    }

    /**
     * The action's duration is added to timeSpanState; when timeState is given, it is marked as
     * current for the duration of the action and the earlier state is restored afterwards.
     */
    fun <R : Any?> executeAndReportTimeSpanState(
        timeSpanState: CommandStatisticsItem,
        timeState: CommandStatisticsItem?,
        action: () -> R
    ): R {

        require(timeSpanState.dataType == CommandStatisticsItem.CommandStatisticsTypes.TimeSpan)
        require(timeState == null || timeState.dataType == CommandStatisticsItem.CommandStatisticsTypes.Time)

        OlapContext.tryGetContext(ICommandStatistics::class.java)
            ?.also { stat ->
                val preState = stat.currentState
                // The earlier state and its value are saved before timeState overwrites them, so
                // the finally block can restore them.
                val preStateValue = stat.getState(preState)
                if (timeState != null) stat.reportState(timeState, getCurrentTime() - stat.beginNanoTime)
                val start = getCurrentTime()

                // Returning from inside also exits the function, so the call at the end runs only
                // when there is no context; the finally block counts the time even if the action
                // throws.
                return try {
                    action()
                } finally {
                    val end = getCurrentTime()
                    stat.inc(timeSpanState, end - start)
                    if (timeState != null) stat.reportState(preState, preStateValue)
                }
            }
        return action()
    }

    fun inc(state: CommandStatisticsItem, delta: Long) {
        OlapContext.tryGetContext(ICommandStatistics::class.java)
            ?.inc(state, delta)
    }
}
