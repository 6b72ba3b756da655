/*
 * Declares a tracker that reports, increments, reads and iterates per-item counter values, with a
 * start time and an execution time.
 */
package kd.bos.olapServer2.performanceStatistics

interface ICommandStatistics : Iterable<Pair<CommandStatisticsItem, Long>> {
    val currentState: CommandStatisticsItem
    fun getState(item: CommandStatisticsItem): Long
    fun reportState(newState: CommandStatisticsItem, value: Long)
    fun inc(state: CommandStatisticsItem, delta: Long)

    val beginNanoTime: Long
    fun executeTime(): Long
}
