/*
 * Runs each executor's zip work on one shared, bounded thread pool. It counts pending tasks
 * instead of queuing one job per task. submit adds to the count and schedules a run only when the
 * count was zero. run calls runCore until the count reaches zero or the executor is closed, and it
 * retries later when runCore returns false. close waits on the run lock, so no runCore is inside
 * it when close returns.
 */
package kd.bos.olapServer2.storages.gc

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory

abstract class ZipTaskExecutor<TContext> {
    companion object {
        private fun zipThreadCorePoolSize(): Int {
            return OlapConfigItems.zipThreadCorePoolSizeConfigItem.value
        }
        /**
         * Core size comes from configuration and growth is capped at availableProcessors, with an
         * 8-slot queue. When the queue is full, CallerRunsPolicy makes the submitting thread run
         * the job itself. Idle threads, core ones included, stop after 5 seconds.
         */
        private val taskExecutor = ThreadPoolExecutor(
                zipThreadCorePoolSize(),
                availableProcessors, 5L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(8),
                DefaultThreadFactory("zipThread-"),
                ThreadPoolExecutor.CallerRunsPolicy()).apply {
            allowCoreThreadTimeOut(true)
        }
    }

    val isClosed: Boolean
        get() = _isClosed

    private val _taskCount = AtomicLong()
    private val _runCoreLock = ReentrantLock()
    @Volatile
    private var _isClosed = false

    fun submit(context: TContext, count: Long) {
        var oldTaskCount = _taskCount.getAndAdd(count)
        onSubmit(context, oldTaskCount, count)
        if (oldTaskCount == 0L) {
            taskExecutor.submit { run(context) }
        }
    }

    protected abstract fun onSubmit(context: TContext, oldTaskCount: Long, newTaskCount: Long)
    protected abstract fun runCore(context: TContext, runLock: Lock): Boolean
    protected abstract fun onError(context: TContext, ex: Throwable)

    private fun run(context: TContext) {
        try {
            var taskCount = _taskCount.get()
            do {
                if (taskCount <= 0) break
                if (_isClosed) break
                if (!runCore(context, _runCoreLock)) {
                    taskExecutor.submit {
                        Thread.sleep(2L)
                        run(context)
                    }
                    return
                }
                taskCount = _taskCount.decrementAndGet()
            } while (true)
        } catch (ex: Throwable) {
            // The count drops to zero so that the next submit schedules a fresh run.
            _taskCount.set(0L)
            onError(context, ex)
        }
    }

    fun close() {
        if (_isClosed) return
        _isClosed = true
        // waits until a running runCore has finished
        _runCoreLock.withLock {
        }
    }

}
