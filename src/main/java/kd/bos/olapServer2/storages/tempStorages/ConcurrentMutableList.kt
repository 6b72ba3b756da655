/*
 * Spreads items over a fixed array of containers, each holding one lazily created list, with
 * saveToFunc choosing the container for each item. Each Writer buffers items per container and
 * flushes a full buffer by taking that container's lock without waiting. If the lock is busy, it
 * flushes other buffers first and finally hands the buffer to the container's bounded queue, which
 * the lock holder drains into the list. Readers such as count, the iterators and getCreatedList
 * walk the created lists without locking. So Writer.flush and then flush() must finish before
 * reading, or queued items are missed.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapConfigItem

class ConcurrentMutableList<TList : IMutableList<E>, E>(
    containerSize: Int,
    listCreator: () -> TList,
    private val saveToFunc: IGetIndexFunction<E>) : Iterable<E> {
    /**
     * One unit per container index, so every index returned by saveToFunc must be in 0 until
     * containerSize.
     */
    private val _containers = Array(containerSize) { ContainerUnit(listCreator) }

    companion object {
        internal val ConcurrentMutableListBufferSizeConfigItem = OlapConfigItem.OlapConfigIntTypeItem(
            name = "concurrentMutableList_BufferSize",
            defaultValue = 128,
            minValue = 2,
            maxValue = Int.MAX_VALUE)
        internal val ConcurrentMutableListQueueCapacityConfigItem = OlapConfigItem.OlapConfigIntTypeItem(
            name = "concurrentMutableList_QueueCapacity",
            defaultValue = 128,
            minValue = 2,
            maxValue = Int.MAX_VALUE)

        /**
         * Both getters read the config item on every access, so the flush threshold in add follows
         * the current value.
         */
        private val DEFAULT_BUFFER_SIZE: Int get() = ConcurrentMutableListBufferSizeConfigItem.value
        private val DEFAULT_QUEUE_CAPACITY: Int get() = ConcurrentMutableListQueueCapacityConfigItem.value
    }

    /**
     * The shared AtomicInteger acts as a cursor, so several threads can each claim distinct
     * containers; containers without a list are skipped. Example: with lists only at 0 and 2 and
     * the cursor at 0, the first call returns list 0 and leaves the cursor at 1, and the next call
     * skips 1, returns list 2 and leaves it at 3.
     */
    fun getCreatedList(index: AtomicInteger): TList? {
        var i = index.getAndIncrement()
        while (i >= 0 && i < _containers.size) {
            val result = _containers[i].createdList
            if (result != null)
                return result
            i = index.getAndIncrement()
        }
        return null
    }

    // Visits every container list that has already been created.
    private inline fun unsafeForEachList(action: (TList) -> Unit) {
        var i = 0
        while (i >= 0 && i < _containers.size) {
            val result = _containers[i].createdList
            if (result != null)
                action(result)
            i++
        }
    }

    /**
     * Yields each created list together with its container index, skipping containers that never
     * received items.
     */
    val createdListIterator: Iterator<Pair<Int, TList>> get() = iterator {
        _containers.forEachIndexed { index, containerUnit ->
            val list = containerUnit.createdList
            if (list != null)
                yield(index to list)
        }
    }

    fun createWriter(): Writer = this.Writer()

    /**
     * The buffers are plain ArrayLists with no synchronization, so one Writer must not be used by
     * several threads at once.
     */
    inner class Writer {
        private val _buffer: Array<ArrayList<E>> = Array(_containers.size) { ArrayList<E>(DEFAULT_BUFFER_SIZE) }

        fun add(item: E) {
            val containerIndex = saveToFunc.invoke(item)
            val buffer0 = _buffer[containerIndex]
            // A full buffer is flushed first, and the returned buffer, possibly a new one, is
            // empty.
            val buffer1 = if (buffer0.size < DEFAULT_BUFFER_SIZE) buffer0 else flush(containerIndex)
            buffer1.add(item)
        }

        // Some buffers may end up only queued in their container, so the outer flush() is still
        // needed afterwards.
        fun flush() {
            _buffer.indices.forEach {
                flush(it)
            }
        }

        // Returns the cleared buffer for reuse when the container lock was free; returns null when
        // the buffer is empty or the lock is held elsewhere.
        private fun tryFlush(containerIndex: Int): ArrayList<E>? {
            val currentBuffer = _buffer[containerIndex]
            return if (currentBuffer.isNotEmpty() && _containers[containerIndex].tryAddItems(currentBuffer)) {
                currentBuffer.clear()
                currentBuffer
            } else {
                null
            }
        }

        private fun flush(containerIndex: Int): ArrayList<E> {
            val currentBuffer = _buffer[containerIndex]
            return if (currentBuffer.isEmpty()) {
                currentBuffer
            } else {
                tryFlush(containerIndex) ?: flushOther(containerIndex)
            }
        }

        // Makes up to three passes over all buffers; after any buffer is accepted, it retries the
        // target at once, because time has passed. If every attempt fails, addItems blocks until
        // the buffer is either added or queued.
        private fun flushOther(containerIndex: Int): ArrayList<E> {
            var result: ArrayList<E>? = null
            for (tryCount in 0..2) {
                _buffer.indices.forEach { i ->
                    result = tryFlush(i)
                    if (result != null) {
                        if (i == containerIndex) {
                            return result!!
                        }
                        result = tryFlush(containerIndex)
                        if (result != null) {
                            return result!!
                        }
                    }
                }
            }
            val buffer = _buffer[containerIndex]
            result = _containers[containerIndex].addItems(buffer)
            // A null result means the queue now owns the buffer, so a fresh list replaces it in
            // _buffer instead of clearing it.
            result = result?.apply { clear() }
                     ?: ArrayList(DEFAULT_BUFFER_SIZE)
            _buffer[containerIndex] = result!!
            return result!!
        }
    }

    private inner class ContainerUnit(private var listCreator: () -> TList) {
        /**
         * Guards the list and the drain cache; acquired only by compareAndSet, never by waiting.
         */
        private val _lock = AtomicBoolean()
        /**
         * Holds buffers handed over by writers that could not get the lock.
         */
        private val _queue = ArrayBlockingQueue<ArrayList<E>>(DEFAULT_QUEUE_CAPACITY)
        private val _queueDrainToCache = ArrayList<ArrayList<E>>(DEFAULT_QUEUE_CAPACITY)
        @Volatile
        private var _list: TList? = null

        /**
         * tryAddItems and flush call this under _lock, but merge does not.
         */
        fun getOrCreateList(): IMutableList<E> {
            var result = _list
            if (result == null) {
                result = listCreator()
                // The creator is used only once; later calls must not create another list.
                listCreator = this::nullListCreator
                _list = result
            }
            return result
        }

        val createdList: TList? get() = _list

        /**
         * Queued buffers are drained before the new items, so they keep their queue order, and
         * again afterwards to pick up buffers queued during the add.
         */
        fun tryAddItems(items: ArrayList<E>): Boolean {
            if (_lock.compareAndSet(false, true)) {
                try {
                    val list = getOrCreateList()
                    flushCore(list)
                    items.forEach {
                        list.add(it)
                    }
                    flushCore(list)
                } finally {
                    _lock.set(false)
                }
                return true
            } else {
                return false
            }
        }

        /**
         * Returns items when it added them directly, so the caller may reuse them, or null when
         * they were queued. It alternates a 1 ms offer with another lock attempt until one
         * succeeds.
         */
        fun addItems(items: ArrayList<E>): ArrayList<E>? {
            return if (tryAddItems(items)) {
                items
            } else {
                do {
                    val isTimeOut = !_queue.offer(items, 1, TimeUnit.MILLISECONDS)
                    if (!isTimeOut) {
                        return null
                    }
                } while (!tryAddItems(items))
                items
            }
        }

        /**
         * Drains into a reused cache to avoid allocation; the cache is shared, so this must run
         * under _lock.
         */
        private fun flushCore(list: IMutableList<E>) = with(_queueDrainToCache) {
            _queue.drainTo(this)
            if (this.isNotEmpty()) {
                asSequence()
                    .forEach {
                        it.forEach {
                            list.add(it)
                        }
                    }
                clear()
            }
        }

        fun flush() {
            if (!_queue.isEmpty()) {
                // Throws IllegalArgumentException if another thread holds the lock, so this must
                // run only when no writer is active.
                require(_lock.compareAndSet(false, true))
                try {
                    val list = getOrCreateList()
                    flushCore(list)
                } finally {
                    _lock.set(false)
                }
            }
        }

        private fun nullListCreator(): TList {
            throw NotSupportedException()
        }
    }

    fun flush() = _containers.forEach { it.flush() }

    /**
     * Sums the counts of the created lists without locking, so items still in buffers or queues
     * are not counted.
     */
    val count: Long
        get() {
            var c = 0L
            unsafeForEachList { container ->
                c += container.count
            }
            return c
        }

    override fun iterator(): Iterator<E> = iterator {
        unsafeForEachList { container ->
            val c = container.count
            for (j in 0 until c) {
                yield(container[j])
            }
        }
    }

    /**
     * Adds straight to the container lists, bypassing buffers and locks, so it must not overlap
     * with writers.
     */
    fun merge(list: TList) {
        val c = list.count
        for (j in 0 until c) {
            val item = list[j]
            val containerIndex = saveToFunc.invoke(item)
            val toList = _containers[containerIndex].getOrCreateList()
            toList.add(item)
        }
    }
}
