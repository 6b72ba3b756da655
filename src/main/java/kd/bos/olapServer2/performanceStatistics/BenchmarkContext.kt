/*
 * Holds a benchmark's data provider and throughput, plus the command statistics from the current
 * context, creating new statistics when the context has none.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.common.OlapContext

class BenchmarkContext(val dataProvider: BenchmarkDataProvider
                       , val benchmarkThroughput: BenchmarkThroughput) {

    val commandStatistics = OlapContext.tryGetContext(ICommandStatistics::class.java)
        ?: StandardCommandStatistics.createCommandStatistics()

    infix fun reportTimeState(newState: CommandStatisticsItem) {
        require(newState.dataType == CommandStatisticsItem.CommandStatisticsTypes.Time)
        // The stored value is the nanoseconds elapsed since the statistics began.
        commandStatistics.reportState(newState, System.nanoTime() - commandStatistics.beginNanoTime)
    }
}
