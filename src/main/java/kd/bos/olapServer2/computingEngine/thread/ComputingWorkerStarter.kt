/*
 * One starter serves a sequence of tasks. reset arms a start deadline, and every canContinue call,
 * from any thread, checks it. startWorkers submits workers under the lock, each running the same
 * task on its own resource inside a child OlapContext. A worker failure cancels the current
 * cancellable and is recorded in cex, which makes canContinue return false so the loops on all
 * threads stop. waitWorkersAndClose then joins every job and rethrows the recorded failure.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import kotlin.math.min

import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask

/**
 * 按需启动计算线程。调用线程使用资源 0 执行当前任务；当前任务执行超过 calcThreadStartTime 秒仍未结束时，
 * 在资源 1、2 … 上启动 calcThreadCountEachTime 个线程共同执行该任务，此后每隔 calcThreadNextTime 秒再启动一批，
 * 直到每个资源都有一个线程。启动检查在任务询问 canContinue 时进行，因此本对象需要放在 OlapContext 中。
 * 任一线程失败时记录第一个异常（cex），waitWorkersAndClose 等待所有线程结束后抛出它。
 */
internal class ComputingWorkerStarter(private val ctx: ComputingContext, private val resources: Array<ComputingResourceContainer>) : IContinueToken {
    /**
     * 第一个失败的异常，写入时需在本对象上加锁。
     */
    @Volatile
    var cex: Exception? = null

    private var _task: ComputingTask? = null
    private var _parentContext: OlapContext? = null
    /**
     * Futures of the workers started for the current task, drained by waitWorkersAndClose.
     */
    private val _jobs = ArrayList<Future<*>>()
    /**
     * Starts at resources.size, so nothing can be started before the first reset.
     */
    private var _nextResourceIndex = resources.size

    /**
     * Volatile so that canContinue can check it without the lock; Long.MAX_VALUE means no start is
     * pending.
     */
    @Volatile
    private var _nextStartTime = Long.MAX_VALUE

    /**
     * 切换到新的任务：此前启动的线程必须已经结束（见 waitWorkersAndClose）。
     */
    fun reset(task: ComputingTask) {
        synchronized(this) {
            _task = task
            // Captured so that the workers run with the caller's context as their parent.
            _parentContext = OlapContext.getCurrentContext()
            // Index 0 is the calling thread's own resource, so workers start from index 1.
            _nextResourceIndex = 1
            _nextStartTime = System.nanoTime() + secondsToNanos(calcThreadStartTimeConfigItem.value)
        }
    }

    override fun canContinue(): Boolean {
        // A cheap unlocked check; startWorkers checks again under the lock, so two threads that
        // pass it together start only one batch.
        if (System.nanoTime() >= _nextStartTime) {
            startWorkers()
        }
        return cex == null
    }

    private fun startWorkers() {
        synchronized(this) {
            val task = _task ?: return
            if (System.nanoTime() < _nextStartTime) return
            // For example, with 5 resources, the index at 1 and 2 per batch, resources 1 and 2
            // start first, then 3 and 4; the index then reaches 5 and no more batches are
            // scheduled.
            val count = min(calcThreadCountEachTimeConfigItem.value, resources.size - _nextResourceIndex)
            for (i in 0 until count) {
                val res = resources[_nextResourceIndex++]
                val parentContext = _parentContext
                _jobs.add(workerExecutor.submit(Callable {
                    OlapContext.newContext(parentContext, {
                        task.executeJob(res, ctx)
                    }, { ex ->
                        setException(ex)
                    })
                }))
            }
            _nextStartTime = if (_nextResourceIndex < resources.size)
                System.nanoTime() + secondsToNanos(calcThreadNextTimeConfigItem.value)
            else
                Long.MAX_VALUE
        }
    }

    private fun setException(ex: Throwable) {
        synchronized(this) {
            OlapContext.tryGetContext(ICancellable::class.java)?.cancel(ex)
            // Only the first error is kept, but later errors still cancel the cancellable of the
            // current context.
            if (cex == null) {
                // A Throwable that is not an Exception is wrapped so that cex can hold it.
                cex = ex as? Exception ?: RuntimeException(ex)
            }
        }
    }

    /**
     * 不再启动新的线程，等待已启动的线程结束；有线程失败时抛出第一个异常。
     */
    fun waitWorkersAndClose() {
        // Clearing the task and the deadline under the lock stops new starts before the jobs are
        // copied, so no job can be added after the copy.
        val jobs = synchronized(this) {
            _task = null
            _parentContext = null
            _nextStartTime = Long.MAX_VALUE
            ArrayList(_jobs).also { _jobs.clear() }
        }
        for (job in jobs) {
            try {
                job.get()
            } catch (ex: ExecutionException) {
                // The cause of the execution failure is recorded in the same way as a worker
                // error, and the first error is still the one kept.
                setException(ex.cause ?: ex)
            }
        }
        cex?.let { throw it }
    }

    companion object {
        /**
         * 计算线程的线程池，与任务内部使用的 ComputingTask.executor 分开，使计算线程不会占满后者。
         */
        private val workerExecutor = OlapThreadPoolExecutor("ComputingWorker-")

        /**
         * Multiplying by a Long literal keeps large second counts from overflowing Int; for
         * example, 3 gives 3_000_000_000.
         */
        private fun secondsToNanos(seconds: Int): Long = seconds * 1_000_000_000L

        /**
         * 任务开始多少秒后启动第一批计算线程。
         */
        internal val calcThreadStartTimeConfigItem = OlapConfigItem.OlapConfigIntTypeItem("Calc_ThreadStartTime", 1, 0, Int.MAX_VALUE)

        /**
         * 两批计算线程之间至少间隔的秒数。
         */
        internal val calcThreadNextTimeConfigItem = OlapConfigItem.OlapConfigIntTypeItem("Calc_ThreadNextTime", 1, 0, Int.MAX_VALUE)

        /**
         * 每批启动的计算线程数。
         */
        internal val calcThreadCountEachTimeConfigItem = OlapConfigItem.OlapConfigIntTypeItem("Calc_ThreadCountEachTime", 2, 1, Int.MAX_VALUE)
    }
}
