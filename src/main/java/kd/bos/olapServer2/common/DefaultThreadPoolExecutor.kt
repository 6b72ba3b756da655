package kd.bos.olapServer2.common

import java.io.Closeable
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicInteger

/**
 * A pool for one batch of parallel tasks: submit the tasks, then close waits until every task has
 * ended and stops the threads. If tasks failed, close throws the first failure with the others
 * added as suppressed. Threads are named "name-N".
 */
class DefaultThreadPoolExecutor(name: String, threadCount: Int = availableProcessors) : Closeable {
    private val _futures = ArrayList<Future<*>>()

    private val _executor = ThreadPoolExecutor(
        threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(),
        object : ThreadFactory {
            private val _number = AtomicInteger(0)
            override fun newThread(r: Runnable): Thread {
                val t = Thread(r, "$name-${_number.incrementAndGet()}")
                t.isDaemon = true
                return t
            }
        })

    fun submit(task: () -> Unit) {
        val future = _executor.submit(Runnable { task() })
        synchronized(_futures) { _futures.add(future) }
    }

    override fun close() {
        var error: Throwable? = null
        try {
            var i = 0
            while (true) {
                val future = synchronized(_futures) { if (i < _futures.size) _futures[i] else null } ?: break
                i++
                try {
                    future.get()
                } catch (ex: ExecutionException) {
                    val cause = ex.cause ?: ex
                    if (error == null) error = cause else error.addSuppressed(cause)
                }
            }
        } finally {
            _executor.shutdownNow()
        }
        if (error != null) throw error
    }
}
