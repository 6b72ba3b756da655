/*
 * Replays redo records from a sequence redo log into an OLAP workspace. One main coroutine reads
 * records in order and hands each cube's records to that cube's own worker coroutine through a
 * bounded channel. OLAP-level DDL and cube-recover records run on the main coroutine. The shared
 * LSN context's checkpoint moves to the next read page whenever no transaction seen so far is
 * open. start() launches the lazy main job, and close() blocks until the main job and every worker
 * are done, cancelling everything after ten minutes.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogNameStrategy
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.TransactionStatus

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReplayCoordinator(
    private val current: ReplicationWorkspace,
    private val LSNContext: SlaveLSNContext,
    private val redoPath: String,
    private val backupPath: String,
    private val logger: OlapLogger? = null,
    private val context: ReplayContext
) : Closeable {
    private val olap: OlapWorkspace = current.olapWorkspace

    /**
     * Set by the exception handler when the main job or any cube worker fails; isError only checks
     * it for null.
     */
    @Volatile
    var errorThrowable: Throwable? = null
    /**
     * Set true each time the reader runs dry and false while records flow, so it shows the backlog
     * was read, not that the workers have applied it.
     */
    val isFinished = AtomicBoolean()
    /**
     * Written by close() on another thread and read by the main loop, hence volatile.
     */
    @Volatile
    private var isInterupted: Boolean = false

    private val redoLogger = SeqRedoLogger(
        redoPath,
        RedoUtil.getOrCreateIncrementPath(backupPath),
        16,
        SeqRedoLogNameStrategy(".redo", ".redoz"),
        needZip = false
    )
    /**
     * Slave redo replay reads records one by one; otherwise the merged combine reader is used.
     */
    private val innerReader: AbstractRedoReader = if (context.isSlaveRedoReplay) {
        RedoRecordReader(redoLogger, LSNContext)
    } else RedoMergedRecordCombineReader(redoLogger, LSNContext)

    // Skips records already covered by the replayed metadata and records of dropped cubes.
    private val redoRecordReader: IReferenceIterator<RedoRecordWithPage> = if (context.replayItems == null) {
        innerReader
    } else object : IReferenceIterator<RedoRecordWithPage> {
        override val current: RedoRecordWithPage
            get() = innerReader.current

        /**
         * Advances until a record passes both filters. For example, with a cube's last metadata
         * tid of 100, tid 100 is skipped and tid 101 is returned. Every cube id seen must have a
         * last metadata tid, or the double-bang throws.
         */
        override fun next(): Boolean {
            var hasNext = false
            while (innerReader.next()) {
                val recordWithPage = innerReader.current
                val record = recordWithPage.record
                val tid = record.tid
                val lastMetadataTid = context.replayItems!!.getLastMetadataTid(record.cubeId)!!
                if (tid > lastMetadataTid && !context.replayItems!!.isDropCube(record.cubeId)) {
                    hasNext = true
                    break
                }
            }
            return hasNext
        }
    }

    /**
     * Only the main coroutine touches this, so it needs no synchronisation.
     */
    private var activeTransactionCount = 0
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Shared by the main job and every cube worker. On the first failure it cancels the scope and
     * clears the map, so close()'s wait loop can end.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(
        CoroutineExceptionHandler.Key
    ), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val throwable = exception
            val logger = logger
            if (logger != null) {
                logger.error(throwable) { Res.replayCoordinatorException_1 }
            }
            scope.cancel()
            contextMap.clear()
            errorThrowable = throwable
            if (this@ReplayCoordinator.context.isSlaveRedoReplay) {
                current.switchStatus(ReplicationStatus.ReplayError)
            }
        }
    }
    /**
     * Holds one entry per cube that has a live worker, keyed by cube id.
     */
    private val contextMap = ConcurrentHashMap<Int, CubeReplayContext>()
    /**
     * Lazy, so reading begins only when start() is called.
     */
    private val mainReplayJob = scope.launch(exceptionHandler, CoroutineStart.LAZY) {
        startReplay()
    }

    val isError: Boolean
        get() = errorThrowable != null

    /**
     * Asks the concrete reader, because the filtering wrapper has no such flag.
     */
    private val existUnCompleteRecord: Boolean
        get() {
            return when (innerReader) {
                is RedoRecordReader -> innerReader.existUnCompleteRecord
                is RedoMergedRecordCombineReader -> innerReader.existUnCompleteRecord
                else -> throw RuntimeException("type error")
            }
        }

    /**
     * Polls the reader every 10 ms. When it leaves the loop, it closes every channel and joins
     * every worker, so records already queued are still applied.
     */
    private suspend fun startReplay() {
        isFinished.set(false)
        var currentPageLsn: Long = -1
        while (true) {
            // Exits only after close() and once the reader reports no incomplete record; otherwise
            // it keeps polling.
            if (isInterupted && !existUnCompleteRecord) break
            currentPageLsn = -1

            while (redoRecordReader.next()) {
                isFinished.set(false)
                val recordWithPage = redoRecordReader.current
                val page = recordWithPage.startPage
                // The delay statistic moves only forward. For page LSNs 5, 5, 7 it is set to 5 and
                // then 7.
                if (currentPageLsn == -1L || currentPageLsn < page.pageLSN) {
                    currentPageLsn = page.pageLSN
                    context.delayTimeStat?.setEnd(page.pageLSN)
                }

                val record = recordWithPage.record
                if (record.redoType === RedoType.METADATA) {
                    dealDDLRecord(record as IDDLRecord)
                    flushCheckpoint()
                } else if (record.redoType === RedoType.INSERT
                    || record.redoType === RedoType.UPDATE
                    || record.redoType === RedoType.Compensation
                ) {
                    dispatch(record)
                } else if (record.redoType === RedoType.TranStatus) {
                    // Counted before dispatch, so a commit can move the checkpoint even while the
                    // worker is still applying the transaction.
                    tryCheckPoint(record as ITranStatusRecord)
                    dispatch(record)
                } else if (record.redoType === RedoType.CubeRecover) {
                    dealCubeRecoverRecord(
                        record as ICubeRecoverRecord, page.pageLSN, context.isIncrement
                    )
                    flushCheckpoint()
                }
            }

            isFinished.set(true)
            delay(10)
        }

        for ((_, cubeContext) in contextMap) {
            cubeContext.recordChannel.close()
            cubeContext.cubeReplayJob.join()
        }
        contextMap.clear()
    }

    /**
     * For example, Active, Active, Committed leaves the count at 1 and sets no checkpoint. A
     * following Aborted brings it to 0 and sets the checkpoint. Other statuses are ignored.
     */
    private fun tryCheckPoint(record: ITranStatusRecord) {
        when (record.tranStatus) {
            TransactionStatus.Active -> activeTransactionCount++
            TransactionStatus.Committed, TransactionStatus.Aborted -> {
                activeTransactionCount--
                flushCheckpoint()
            }

            else -> Unit
        }
    }

    /**
     * Also called after METADATA and CubeRecover records, but it moves the checkpoint only when no
     * transaction is open.
     */
    private fun flushCheckpoint() {
        if (activeTransactionCount == 0) {
            LSNContext.checkPoint = LSNContext.nextReadPage
        }
    }

    /**
     * Runs directly on the main coroutine, not through a cube channel.
     */
    private fun dealCubeRecoverRecord(record: ICubeRecoverRecord, lsn: Long, isIncrement: Boolean) {
        record.recoveryCube(olap, redoPath, backupPath, lsn, isIncrement)
    }

    /**
     * Cube-level DDL goes through the cube's channel, which keeps it ordered with that cube's data
     * records.
     */
    private suspend fun dealDDLRecord(record: IDDLRecord) {
        if (record.isOlapLevel) {
            execOlapDDL(record)
        } else {
            dispatch(record)
        }
    }

    /**
     * For a cube's first record, this creates a channel holding up to 4096 records and sends the
     * record before launching the worker. Because the channel is buffered, that send does not wait
     * for a reader. Later sends suspend while the buffer is full, which slows the main reader to
     * the worker's pace.
     */
    private suspend fun dispatch(record: IRedoRecord) {
        val cubeContext = contextMap[record.cubeId]
        if (cubeContext != null) {
            cubeContext.recordChannel.send(record)
        } else {
            val cubeRecordChannel = Channel<IRedoRecord>(maxRedoQueueSize)
            cubeRecordChannel.send(record)
            val cubeReplayJob = scope.launch(exceptionHandler) {
                val redoReplayer = RedoReplayer(record.cubeId, olap, cubeRecordChannel, context)
                redoReplayer.executeJob()
            }
            val newCubeContext = CubeReplayContext(cubeRecordChannel, cubeReplayJob)
            contextMap[record.cubeId] = newCubeContext
        }
    }

    /**
     * Drains and joins every worker so that all earlier records are applied before the OLAP-wide
     * change; later records start fresh workers.
     */
    private suspend fun execOlapDDL(record: IDDLRecord) {
        for ((_, cubeContext) in contextMap) {
            cubeContext.recordChannel.close()
            cubeContext.cubeReplayJob.join()
        }
        contextMap.clear()

        record.replayDDL(olap)
    }

    fun start() {
        mainReplayJob.start()
    }

    /**
     * Blocks the calling thread, polling every 10 ms, until the main job has ended and no worker
     * is registered.
     */
    override fun close() {
        isInterupted = true

        val startClose = System.nanoTime()
        var hasLog = false
        // Waits for replay to drain; after 10 minutes logs once and cancels the scope.
        while (mainReplayJob.isActive || contextMap.isNotEmpty()) {
            val waitTime = System.nanoTime() - startClose
            // Ten minutes in nanoseconds is 600,000,000,000. Past that, the details are logged
            // once, but the cancel and clear repeat on every pass.
            if (waitTime > 10 * 60 * 1000000000L) {
                if (!hasLog) {
                    val log = """
                        overPass 10 min,detail as--
                        mainReplayJob.isActive: ${mainReplayJob.isActive}
                        mainReplayJob.isCancelled: ${mainReplayJob.isCancelled}
                        mainReplayJob.isCompleted: ${mainReplayJob.isCompleted}
                        contextMap.isNotEmpty(): ${contextMap.isNotEmpty()}
                        contextMap.size: ${contextMap.size}
                    """.trimIndent()
                    val logger = logger
                    if (logger != null) {
                        logger.error { log }
                    }
                    hasLog = true
                }
                scope.cancel(CancellationException("replay scope is cancelled"))
                contextMap.clear()
            }
            Thread.sleep(10)
        }
        // The redo logger and the reader are closed only after the wait above, so replay never
        // reads from closed sources.
        redoLogger.close()

        (innerReader as? Closeable)?.close()
    }

    /**
     * Pairs a cube's record channel with the job that consumes it, so both can be closed and
     * joined together.
     */
    inner class CubeReplayContext(
        val recordChannel: Channel<IRedoRecord>,
        val cubeReplayJob: Job
    )

    companion object {
        /**
         * Number of records each cube's channel buffers before dispatch suspends.
         */
        private const val maxRedoQueueSize: Int = 4096
    }
}
