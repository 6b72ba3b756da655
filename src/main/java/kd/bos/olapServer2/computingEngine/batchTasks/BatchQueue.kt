/*
 * Passes items from any number of writers to any number of readers as array batches through a
 * bounded blocking queue. Each writer fills its own array, posts it when it is full, and posts any
 * remainder on end. The last writer to end also posts a zero-size batch that marks the finish.
 * Every writer must be created before any writer ends, or the count can reach zero and post the
 * marker early.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

abstract class  BatchQueue<E>(private val batchSize: Int = BATCH_SIZE) {
    /**
     * Holds at most 1024 batches, and put blocks writers while it is full.
     */
    private val _queue = ArrayBlockingQueue<BatchArray<E>>(MAX_QUEUE_SIZE, false)
    private val _writerCount = AtomicInteger()

    fun createWriter() : QueueWriter {
        _writerCount.incrementAndGet()
        return QueueWriter()
    }

    fun createReader() : QueueReader {
        return  QueueReader()
    }

    companion object {
        private const val MAX_QUEUE_SIZE = 1024
        private const val BATCH_SIZE = 1024
    }

    abstract fun createArray(size : Int) : Array<E>

    class BatchArray<E>(
        val items: Array<out E>,
        val size: Int
    )

    inner class QueueWriter{
        private var _array: Array<E>? = null
        private var _size: Int = 0
        private var _currentBatchSize: Int = 2

        @Throws(InterruptedException::class)
        fun put(item: E){
            val array = _array ?: reCreate()
            array[_size++] = item

            if (_size == array.size)
                putToQueue()
        }

        private fun reCreate(): Array<E> {
            // Grows the batch by doubling from 2, so a writer's arrays hold 4, 8, 16 and so on,
            // capped at batchSize.
            if(_currentBatchSize < batchSize)
            {
                _currentBatchSize = _currentBatchSize shl 1
                if (_currentBatchSize > batchSize)
                    _currentBatchSize = batchSize
            }

            val array = createArray(_currentBatchSize)
            require(array.isNotEmpty())
            _size = 0
            _array = array
            return array
        }

        @Throws(InterruptedException::class)
        fun end() {
            if(_size > 0)
                putToQueue()

            val writerCountNow = _writerCount.decrementAndGet()
            if (writerCountNow == 0) {
                // the last writer posts an empty batch that tells readers the queue is finished
                _size = 0
                // The remainder was already posted and cleared above, so this normally builds a
                // zero-length array for the marker.
                val array = _array ?: createArray(0)
                val ba = BatchArray<E>(array, _size)
                _queue.put(ba)
            }
        }

        @Throws(InterruptedException::class)
        private fun putToQueue(){
            _array?.let {
                val ba = BatchArray<E>(it, _size)
                _queue.put(ba)
                _array = null
                _size = 0
            }
        }
    }

    inner class QueueReader{
        private var _array : Array<out E>? = null
        private var _size = 0
        private var _index = 0

        @Throws(InterruptedException::class)
        fun tryTake() : E? {
            // Takes a new batch only when the previous one is used up. A null from getArray means
            // the end marker was seen.
            val array = _array ?: getArray() ?: return null

            val result = array[_index++]
            // Dropping the array after its last item makes the next call take a fresh batch from
            // the queue.
            if (_size == _index)
                _array = null

            return result
        }

        @Throws(InterruptedException::class)
        private fun getArray(): Array<out E>? {
            val ba = _queue.take()
            val array = ba.items
            _array = array
            _size = ba.size
            _index = 0
            if (_size == 0){
                // put the end marker back so other readers also see it
                _queue.put(ba)
                return null
            }

            return array
        }
    }
}
