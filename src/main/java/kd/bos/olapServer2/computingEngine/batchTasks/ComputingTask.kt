/*
 * Base for tasks run on the shared executor. executeJob forwards to the subclass only while the
 * task is open, and close sets the flag before calling closeCore. Subclasses prepare in their
 * constructors or in onStarting, and release their resources in closeCore.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.io.Closeable
import java.util.concurrent.ExecutorService

import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.OlapThreadPoolExecutor

/**
 * 计算任务。任务按 nextTask 串成链依次执行；同一任务的 executeJob 可以被多个计算线程同时调用，
 * 每个线程使用自己的资源容器。任务关闭后不再执行，closeCore 只调用一次。
 */
abstract class ComputingTask : Closeable {
    /**
     * Volatile so that a close on one thread is seen by jobs starting on other threads; a job
     * already inside executeJobCore is not stopped.
     */
    @Volatile
    private var _isClosed = false

    val isClosed: Boolean
        get() = _isClosed

    /**
     * 链上的下一个任务。
     */
    var nextTask: ComputingTask? = null

    /**
     * 任务名称，用于日志与异常信息。
     */
    open fun getName(): String = javaClass.simpleName

    override fun toString(): String = getName()

    /**
     * 在任何线程执行本任务之前，由调用线程调用一次。
     */
    open fun onStarting() {
    }

    fun executeJob(res: ComputingResourceContainer, ctx: ComputingContext) {
        if (!_isClosed) {
            executeJobCore(res, ctx)
        }
    }

    protected abstract fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext)

    protected open fun closeCore() {
    }

    override fun close() {
        if (!_isClosed) {
            _isClosed = true
            closeCore()
        }
    }

    companion object {
        /**
         * 计算任务共用的线程池。
         */
        @JvmStatic
        val executor: ExecutorService = OlapThreadPoolExecutor("ComputingTask-")
    }
}
