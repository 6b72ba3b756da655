package kd.bos.olapServer2.selects

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.defaultWorkerCount
import kd.bos.olapServer2.metadata.DirectPointer
import kd.bos.olapServer2.query.SelectFieldCollectionRowCreator

/**
 * Reads a query session with several threads. This reader reads its own reader of the session; when
 * the read lasts, a SelectWorkerStater starts further readers of the same session in worker
 * threads (up to defaultWorkerCount threads in all), which copy their rows into batches that this
 * reader then yields too. Row order is not kept.
 */
class ParallelQueryReader(private val querySession: IQuerySession) : IQueryReader {
    private val _mainReader: IQueryReader = querySession.createReader()
    private val _rowValues = DirectPointer<Array<Any?>?>(null)
    private val _selectFields: ISelectFieldCollection = SelectFieldCollectionRowCreator.create(_mainReader.selectFields, _rowValues)
    private val _parentContext = OlapContext.getCurrentContext()
    private val _stater = SelectWorkerStater(defaultWorkerCount - 1)
    private val _batches = LinkedBlockingQueue<Array<Array<Any?>>>()
    private val _runningWorkers = AtomicInteger()
    private val _workers = ArrayList<Future<*>>()

    @Volatile
    private var _workerException: Throwable? = null

    private var _isMainReaderEnded = false
    private var _currentBatch: Array<Array<Any?>>? = null
    private var _batchIndex = 0

    override val selectFields: ISelectFieldCollection
        get() = _selectFields

    override fun next(): Boolean {
        while (true) {
            throwWorkerException()
            val batch = _currentBatch
            if (batch != null && ++_batchIndex < batch.size) {
                _rowValues.current = batch[_batchIndex]
                return true
            }
            if (takeBatch(_batches.poll())) {
                continue
            }
            if (!_isMainReaderEnded) {
                startDueWorkers()
                // Fields read the main reader directly while no copied row is set.
                _rowValues.current = null
                if (_mainReader.next()) {
                    return true
                }
                // No further worker is started once this reader has ended.
                _isMainReaderEnded = true
                continue
            }
            // A worker takes its count down only after it has queued its last batch.
            if (_runningWorkers.get() == 0) {
                if (takeBatch(_batches.poll())) {
                    continue
                }
                throwWorkerException()
                _rowValues.current = null
                return false
            }
            if (!CancellableToken.continueToken.canContinue()) {
                _rowValues.current = null
                return false
            }
            takeBatch(_batches.poll(10L, TimeUnit.MILLISECONDS))
        }
    }

    private fun takeBatch(batch: Array<Array<Any?>>?): Boolean {
        if (batch == null) {
            return false
        }
        _currentBatch = batch
        _batchIndex = -1
        return true
    }

    private fun throwWorkerException() {
        val ex = _workerException
        if (ex != null) {
            _workerException = null
            throw ex
        }
    }

    private fun startDueWorkers() {
        val count = _stater.takeDueWorkerCount()
        for (i in 0 until count) {
            _runningWorkers.incrementAndGet()
            try {
                _workers.add(executor.submit { OlapContext.newContext(_parentContext) { work() } })
            } catch (ex: Throwable) {
                _runningWorkers.decrementAndGet()
                throw ex
            }
        }
    }

    /**
     * Runs in a worker thread: copies the field values of each row of its own reader, in the
     * order of the fields of this reader.
     */
    private fun work() {
        OlapContext.push(_stater)
        try {
            querySession.createReader().use { reader ->
                val fields = reader.selectFields.toList()
                var batch = ArrayList<Array<Any?>>(BATCH_ROW_COUNT)
                while (_stater.canContinue() && reader.next()) {
                    batch.add(Array(fields.size) { fields[it].getCurrentValue() })
                    if (batch.size >= BATCH_ROW_COUNT) {
                        _batches.put(batch.toTypedArray())
                        batch = ArrayList(BATCH_ROW_COUNT)
                    }
                }
                if (batch.isNotEmpty()) {
                    _batches.put(batch.toTypedArray())
                }
            }
        } catch (ex: Throwable) {
            if (_workerException == null) {
                _workerException = ex
            }
            _stater.stop()
        } finally {
            OlapContext.pop(_stater)
            _runningWorkers.decrementAndGet()
        }
    }

    /**
     * Stops the workers, waits for them to end, then closes this thread's reader.
     */
    override fun close() {
        _stater.stop()
        try {
            for (worker in _workers) {
                try {
                    worker.get()
                } catch (ex: Exception) {
                    // The worker records its own failure; close only waits for it.
                }
            }
            _workers.clear()
            _batches.clear()
            _currentBatch = null
        } finally {
            _mainReader.close()
        }
    }

    companion object {
        /**
         * Rows that a worker hands over at once.
         */
        private const val BATCH_ROW_COUNT = 1024

        private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "olap-select-worker").apply { isDaemon = true }
        }
    }
}
