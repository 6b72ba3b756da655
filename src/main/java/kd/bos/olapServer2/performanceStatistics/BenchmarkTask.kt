package kd.bos.olapServer2.performanceStatistics

import java.io.Closeable

/**
 * One timed benchmark. init prepares what the timed part needs, execute is the part that is timed,
 * and statisticCount is the number of operations one execute performs, so the throughput is
 * statisticCount per second of execute.
 */
abstract class BenchmarkTask(val name: String, val ctx: BenchmarkContext) : Closeable {
    abstract val statisticCount: Long

    open fun init() {
    }

    abstract fun execute()

    override fun close() {
    }
}
