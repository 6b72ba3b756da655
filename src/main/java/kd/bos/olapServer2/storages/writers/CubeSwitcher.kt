/*
 * Copies a cube from a read adapter into a write adapter. switchMetadata streams each metadata
 * triple on the calling thread, flushes, then runs the caller's block. switchData fans partition
 * copying out to a fixed thread pool: per partition, one task copies dimension keys and one task
 * copies each measure reader, each inside a child OlapContext of the caller. Every future collects
 * in a shared list that waitTasks drains, and close shuts the pool down.
 */
package kd.bos.olapServer2.storages.writers

import java.io.Closeable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kd.bos.olapServer.dataAdapter.ICubeReadAdapter
import kd.bos.olapServer.dataAdapter.ICubeWriteAdapter
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory

class CubeSwitcher : Closeable {

    /**
     * Futures from subTask, waited on by waitTasks in submission order.
     */
    private val _tasks = ArrayList<Future<*>>()
    private val _executor = Executors.newFixedThreadPool(availableProcessors, DefaultThreadFactory("cubeSwitch"))
    private var _isClosed = false

    /**
     * metadataUpdateBlock runs after the writer is flushed but while both the writer and the
     * reader are still open.
     */
    fun switchMetadata(readAdapter: ICubeReadAdapter, writeAdapter: ICubeWriteAdapter, metadataUpdateBlock: () -> Unit) {
        readAdapter.metadataReader.use { metadataReader ->
            writeAdapter.getMetadataWriter().use { metadataWriter ->
                while (metadataReader.next()) {
                    metadataWriter.write(metadataReader.getObjectId(), metadataReader.getFieldId(), metadataReader.getValue())
                }
                metadataWriter.flush()
                metadataUpdateBlock()
            }
        }
    }

    fun switchData(readAdapter: ICubeReadAdapter, writeAdapter: ICubeWriteAdapter) {
        // With no cancellation token in the context, a fresh one is pushed for the whole copy so
        // continueToken inside the tasks has one to check; otherwise the caller's token is reused
        // and the same copy runs.
        val ct = OlapContext.tryGetContext(ICancellable::class.java)
        if (ct == null) {
            val myCt = CancellableToken.createCancellable()
            OlapContext.push(myCt)
            try {
                readAdapter.partitionReadAdapters.forEach { partitionReadAdapter ->
                    val partitionWriteAdapter = writeAdapter.createPartitionWriteAdapter(partitionReadAdapter.partitionKey)
                    subTask {
                        partitionReadAdapter.createDimensionKeysReader().use { dkReader ->
                            partitionWriteAdapter.createDimensionKeysWriter().use { dkWriter ->
                                val token = CancellableToken.continueToken
                                // Stopping early on cancellation still flushes the rows copied so
                                // far.
                                while (dkReader.next() && token.canContinue()) {
                                    dkWriter.write(dkReader.current)
                                }

                                dkWriter.flush()
                            }
                        }
                    }

                    // Readers are created up front here; each is closed by its own task through
                    // use.
                    for (measureDataReader in partitionReadAdapter.createMeasureDataReaders()) {
                        subTask {
                            measureDataReader.use { mdReader->
                                partitionWriteAdapter.createMeasureDataWriter(mdReader.name).use { mdWriter ->
                                    val token = CancellableToken.continueToken
                                    while (mdReader.next() && token.canContinue()) {
                                        mdWriter.write(mdReader.current)
                                    }

                                    mdWriter.flush()
                                }
                            }
                        }
                    }
                }

                // Waits for every task before the pushed token is popped, even when a task fails.
                waitTasks()
            } finally {
                OlapContext.pop(myCt)
            }
        }else{
            readAdapter.partitionReadAdapters.forEach { partitionReadAdapter ->
                val partitionWriteAdapter = writeAdapter.createPartitionWriteAdapter(partitionReadAdapter.partitionKey)
                subTask {
                    partitionReadAdapter.createDimensionKeysReader().use { dkReader ->
                        partitionWriteAdapter.createDimensionKeysWriter().use { dkWriter ->
                            val token = CancellableToken.continueToken
                            while (dkReader.next() && token.canContinue()) {
                                dkWriter.write(dkReader.current)
                            }

                            dkWriter.flush()
                        }
                    }
                }

                for (measureDataReader in partitionReadAdapter.createMeasureDataReaders()) {
                    subTask {
                        measureDataReader.use { mdReader->
                            partitionWriteAdapter.createMeasureDataWriter(mdReader.name).use { mdWriter ->
                                val token = CancellableToken.continueToken
                                while (mdReader.next() && token.canContinue()) {
                                    mdWriter.write(mdReader.current)
                                }

                                mdWriter.flush()
                            }
                        }
                    }
                }
            }

            waitTasks()
        }
    }

    private fun subTask(task: () -> Unit) {
        // Captured on the submitting thread so the pool thread runs the task under a context
        // derived from the caller's.
        val mainOlapContext = OlapContext.getCurrentContext()

        val future = _executor.submit {
            OlapContext.newContext(mainOlapContext, {
                task()
            }, { })
        }

        _tasks.add(future)
    }

    private fun waitTasks() {
        // Every future is waited on, then the first task failure is rethrown as ExecutionException.
        var failure: ExecutionException? = null
        _tasks.forEach { f ->
            try {
                f.get()
            } catch (e: ExecutionException) {
                // Keeps the first failure in list order, not in time: if tasks B and C both fail,
                // B's exception is rethrown after C has also finished.
                if (failure == null) failure = e
            }
        }
        failure?.let { throw it }
        CancellableToken.continueToken.canContinue()
    }

    override fun close() {
        if (!_isClosed) {
            // Queued tasks may still finish; close returns after at most 5 seconds whether or not
            // they have.
            _executor.shutdown()
            _executor.awaitTermination(5L, TimeUnit.SECONDS)
            _isClosed = true
        }
    }
}
