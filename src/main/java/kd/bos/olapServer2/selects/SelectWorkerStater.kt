package kd.bos.olapServer2.selects

import kotlin.math.min

import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.OlapConfigItem

/**
 * Decides when a ParallelQueryReader starts its worker threads, and is the continue token of those
 * threads: the first selectThreadCountEachTime workers start selectThreadStartTime seconds after
 * the reader was created, each further batch selectThreadNextTime seconds after the previous one,
 * until maxWorkerCount workers run. A reader that finds this token in its context knows that it runs
 * in such a worker. canContinue turns false once the ParallelQueryReader stops its workers.
 */
class SelectWorkerStater(private val maxWorkerCount: Int) : IContinueToken {
    @Volatile
    private var _isStopped = false

    private var _startedCount = 0

    private var _nextStartTime = System.nanoTime() + secondsToNanos(selectThreadStartTimeConfigItem.value)

    /**
     * The number of workers to start now (0 while none is due); they count as started.
     */
    fun takeDueWorkerCount(): Int {
        if (_isStopped || _startedCount >= maxWorkerCount || System.nanoTime() < _nextStartTime) {
            return 0
        }
        val count = min(selectThreadCountEachTimeConfigItem.value, maxWorkerCount - _startedCount)
        _startedCount += count
        _nextStartTime = System.nanoTime() + secondsToNanos(selectThreadNextTimeConfigItem.value)
        return count
    }

    /**
     * No further worker starts, and the running ones end at their next check.
     */
    fun stop() {
        _isStopped = true
    }

    override fun canContinue(): Boolean {
        return !_isStopped
    }

    companion object {
        private fun secondsToNanos(seconds: Int): Long = seconds * 1_000_000_000L

        /**
         * Seconds after the start of a read before the first workers start.
         */
        internal val selectThreadStartTimeConfigItem =
            OlapConfigItem.OlapConfigIntTypeItem("Query_ThreadStartTime", 1, 0, Int.MAX_VALUE)

        /**
         * Seconds between two batches of workers.
         */
        internal val selectThreadNextTimeConfigItem =
            OlapConfigItem.OlapConfigIntTypeItem("Query_ThreadNextTime", 1, 0, Int.MAX_VALUE)

        /**
         * Workers started in one batch.
         */
        internal val selectThreadCountEachTimeConfigItem =
            OlapConfigItem.OlapConfigIntTypeItem("Query_ThreadCountEachTime", 2, 1, Int.MAX_VALUE)
    }
}
