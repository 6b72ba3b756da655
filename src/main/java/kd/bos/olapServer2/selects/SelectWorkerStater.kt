package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.OlapConfigItem

/**
 * Starts the worker threads of a ParallelQueryReader and is the continue token of those threads:
 * the first worker starts selectThreadStartTime ms after the reader was created, each further one
 * selectThreadNextTime ms after the previous one; every worker hands its rows over in batches of
 * selectThreadCountEachTime. A reader that finds this token in its context knows that it runs in
 * such a worker. canContinue turns false once the ParallelQueryReader stops its workers.
 */
class SelectWorkerStater(private val maxWorkerCount: Int) : IContinueToken {
    private val _createTime = System.currentTimeMillis()
    private val _startTime = selectThreadStartTimeConfigItem.value
    private val _nextTime = selectThreadNextTimeConfigItem.value

    @Volatile
    private var _isStopped = false

    private var _startedCount = 0

    /**
     * Rows that a worker sends in one batch.
     */
    val countEachTime: Int = selectThreadCountEachTimeConfigItem.value

    val startedCount: Int
        get() = _startedCount

    /**
     * Whether the next worker is due now; counts it as started when it is.
     */
    fun tryStartNext(): Boolean {
        if (_isStopped || _startedCount >= maxWorkerCount) {
            return false
        }
        val due = _createTime + _startTime + _nextTime * _startedCount
        if (System.currentTimeMillis() < due) {
            return false
        }
        _startedCount++
        return true
    }

    /**
     * No further worker starts, and the running ones end at their next check.
     */
    fun stop() {
        _isStopped = true
    }

    val isStopped: Boolean
        get() = _isStopped

    override fun canContinue(): Boolean {
        return !_isStopped
    }

    companion object {
        internal val selectThreadStartTimeConfigItem =
            OlapConfigItem.OlapConfigLongTypeItem("Query_SelectThreadStartTime", 100L, 0L, Long.MAX_VALUE)

        internal val selectThreadNextTimeConfigItem =
            OlapConfigItem.OlapConfigLongTypeItem("Query_SelectThreadNextTime", 100L, 0L, Long.MAX_VALUE)

        internal val selectThreadCountEachTimeConfigItem =
            OlapConfigItem.OlapConfigIntTypeItem("Query_SelectThreadCountEachTime", 1024, 1, Int.MAX_VALUE)
    }
}
