/*
 * Runs backup work on a fixed thread pool that is created lazily, with its size and thread name
 * supplied by the subclass. Each submitted task runs under a new OlapContext derived from the
 * submitting thread's context. A failure in one task cancels that context's ICancellable, so
 * sibling tasks can stop early. Futures from submitTask are held until waitTasks drains them, and
 * close shuts the pool down once.
 */
package kd.bos.olapServer2.backup

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory

sealed class AbstractTaskContext : Closeable {

    protected abstract val threadSize: Int

    protected abstract val contextTaskName: String

    private val _tasks = mutableListOf<Future<*>>()

    /**
     * threadSize and contextTaskName are read only on the first use of the pool, so their values
     * at that moment fix its size and thread names.
     */
    private val _executor: ExecutorService by lazy {
        Executors.newFixedThreadPool(
            threadSize,
            DefaultThreadFactory(contextTaskName)
        )
    }

    fun submitTask(task: () -> Unit) {
        val mainOlapContext = OlapContext.getCurrentContext()
        val future = _executor.submit {
            OlapContext.newContext(
                mainOlapContext,
                task,
                {
                    // 任务异常时取消当前上下文，其余任务无需继续执行
                    val newException = RuntimeException("Thread: $contextTaskName," + it.message, it)
                    OlapContext.tryGetContext(ICancellable::class.java)?.cancel(newException)
                }
            )
        }
        // _tasks is a plain unsynchronized list, so submitting and waiting belong on the same
        // owning thread.
        _tasks.add(future)
    }

    fun submitTaskAndGetFuture(task: () -> Unit): Future<*> {
        val mainOlapContext = OlapContext.getCurrentContext()
        // Same wrapping as submitTask, but the future is not added to _tasks, so waitTasks does
        // not wait for it and the caller must.
        val future = _executor.submit {
            OlapContext.newContext(
                mainOlapContext,
                task,
                {
                    // 任务异常时取消当前上下文，其余任务无需继续执行
                    val newException = RuntimeException("Thread: $contextTaskName," + it.message, it)
                    OlapContext.tryGetContext(ICancellable::class.java)?.cancel(newException)
                }
            )
        }
        return future
    }

    fun waitTasks() {
        // Blocks on each future in submission order; the list is cleared only after every one has
        // returned.
        _tasks.forEach { it.get() }
        _tasks.clear()
        CancellableToken.continueToken.canContinue()
    }

    private var _isClosed = false

    fun isClosed(): Boolean {
        return _isClosed
    }

    override fun close() {
        if (!_isClosed) {
            _executor.shutdown()
            // 等待5s，发现任务提前结束，就妥当了
            _executor.awaitTermination(5, TimeUnit.SECONDS)
            // The flag is set after the wait of at most five seconds, even if tasks are still
            // running.
            _isClosed = true
        }
    }
}
