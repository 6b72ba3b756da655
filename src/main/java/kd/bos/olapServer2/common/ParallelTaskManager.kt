/*
 * Defers actions queued on one thread between begin and join, then runs them all on a shared
 * cached thread pool and waits for each. begin binds one manager per thread. put adds to that
 * manager's queue, or runs the action at once when no manager is bound. join or close runs the
 * queue and unbinds the manager. The task list is reused through a one-slot cache.
 */
package kd.bos.olapServer2.common

import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class ParallelTaskManager(private val tranId: Long) : Closeable {
    private val _tasks: ArrayList<() -> Unit> = getTasks()

    private fun putTask(action: () -> Unit) {
        _tasks.add(action)
    }

    override fun close() {
        join()
    }

    fun join() {
        try {
            val futures = Array(_tasks.size) { i ->
                pool.submit(_tasks[i])
            }
            futures.forEach {
                // Waits at most 2592000 seconds, that is 30 days, per task; a failing task
                // surfaces as an ExecutionException, and later futures are then not waited for.
                it.get(2592000L, TimeUnit.SECONDS)
            }
        } finally {
            releaseTasks(_tasks)
            threadCurrentManager.set(null)
        }
    }

    companion object {
        private val threadCurrentManager = ThreadLocal<ParallelTaskManager>()
        /**
         * Ids start at 1, so the 0 that put returns when no manager is bound never equals a real
         * id.
         */
        private val lastTranId = AtomicLong()
        private val pool = Executors.newCachedThreadPool()
        private val tasksCache = AtomicReference<ArrayList<()->Unit>?>()

        fun begin(): ParallelTaskManager {
            val current = threadCurrentManager.get();
            if (current != null) {
                throw NotSupportedException()
            }
            val newInstance = ParallelTaskManager(lastTranId.incrementAndGet())
            threadCurrentManager.set(newInstance);
            return newInstance
        }

        fun put(currentTranId: Long, action: () -> Unit): Long {
            val current = threadCurrentManager.get();
            if (current == null) {
                action();
                return 0;
            }
            // same transaction as the caller's last put: nothing is queued
            if (currentTranId == current.tranId) {
                return current.tranId;
            }
            current.putTask(action);
            return current.tranId;
        }

        private fun getTasks(): ArrayList<()->Unit> {
            return tasksCache.getAndSet(null) ?: ArrayList();
        }

        private fun releaseTasks(tasks: ArrayList<()->Unit>) {
            tasks.clear();
            // Keeps the cleared list only if the slot is empty; otherwise the list is dropped.
            tasksCache.compareAndSet(null, tasks);
        }
    }
}
