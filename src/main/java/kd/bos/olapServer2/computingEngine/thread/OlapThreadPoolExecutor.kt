/*
 * Thread pool whose core and maximum sizes both equal the processor count, over an unbounded
 * queue, so extra tasks wait rather than add threads. Idle core threads still end after 5 seconds.
 * Callables handed to newTaskFor are wrapped in OlapFutureTask, which records whether a worker has
 * begun running them.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.availableProcessors

/**
 * 用于多线程并行计算的线程池。
 */
internal class OlapThreadPoolExecutor(threadNamePrefix: String) : ThreadPoolExecutor(
        availableProcessors, availableProcessors, 5, TimeUnit.SECONDS,
        LinkedBlockingQueue<Runnable>(),
        DefaultThreadFactory(threadNamePrefix)) {
    init {
        allowCoreThreadTimeOut(true)
    }

    /**
     * 包装为OlapFutureTask，以便查询任务是否已开始执行。
     */
    override fun <V : Any> newTaskFor(callable: Callable<V>): RunnableFuture<V> {
        return OlapFutureTask(callable)
    }

    class OlapFutureTask<V : Any>(callable: Callable<V>) : FutureTask<V>(callable) {
        @Volatile
        var isStarting = false
            private set

        override fun run() {
            // Set before super.run, so the volatile flag already reads true while the callable is
            // executing.
            isStarting = true
            super.run()
        }
    }
}
