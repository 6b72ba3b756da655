package kd.bos.olapServer2.collections

import java.util.ArrayDeque
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * A bounded cache queue: put keeps at most capacity items and drops the rest, offer takes the
 * oldest item or returns null when empty. With concurrent it may be shared by threads without
 * locks; otherwise it belongs to one thread.
 */
class LockFreeQueue<T : Any>(private val capacity: Int, concurrent: Boolean = false) {
    private val _items: Queue<T> = if (concurrent) ConcurrentLinkedQueue() else ArrayDeque()

    /**
     * Counts reserved slots, so concurrent puts never hold more than capacity items together.
     */
    private val _count = AtomicInteger(0)

    /**
     * Returns false, and keeps nothing, when the queue is already full.
     */
    fun put(value: T): Boolean {
        while (true) {
            val count = _count.get()
            if (count >= capacity) return false
            if (_count.compareAndSet(count, count + 1)) break
        }
        _items.add(value)
        return true
    }

    fun offer(): T? {
        val value = _items.poll() ?: return null
        _count.decrementAndGet()
        return value
    }
}
