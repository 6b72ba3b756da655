/*
 * Sets the main measure to null on every stored row that matches any computing unit's target and
 * the current computing level's filter. Rows that match the data lock filter are left alone. The
 * constructor builds one query for those rows, and `executeJobCore` reads it, packing row indexes
 * into `LongBuffer`s that it puts on `channel`. A writer job started in `onStarting` takes those
 * buffers and calls `update4Calc` with a null value for each index. `onStarting` must run before
 * `executeJobCore`, or the producer blocks once the channel is full. `closeCore` sends `poison`
 * and then waits for the writer job.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.nio.ByteBuffer
import java.nio.LongBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.BoxedBoolean
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.metadata.BitMapCubeDataLockScopes
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.EmptyCubeDataLockScopes
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.storages.CalcNullStrategy
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.ReadonlyStrategy
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.transactions.WriteTransaction

class ExistTargetSetNullTask(val computingWorkspace: ComputingWorkspace, units: Iterable<IComputingUnit>, val transaction: WriteTransaction?) : ComputingTask() {
    companion object {
        // Marker put into the channel to tell the writer thread to stop
        @JvmField
        val poison: LongBuffer = LongBuffer.wrap(LongArray(0))
    }

    /**
     * Tested against the dimension key of each row read; a matching row is skipped and keeps its
     * value.
     */
    private val _dataLockFilter: IDimensionKeysFilter
    private val _existDataLockScopes: Boolean
    private val _cube: Cube
    /**
     * Stays null when there are no data lock scopes, because row keys are then never built.
     * Otherwise it holds one entry per cube dimension: -1 for a dimension in the lock scopes, or
     * else the dimension's own index.
     */
    private var _oneMemberDimensions: IntArray? = null

    /**
     * Bounded at 1024 buffers, so `put` in `executeJobCore` blocks once the writer falls that many
     * buffers behind.
     */
    val channel = ArrayBlockingQueue<LongBuffer>(1024)

    /**
     * Builds the query as (computing level filter AND OR-of-targets), or the OR alone when the
     * level adds no filter.
     */
    private val _query = let {
        val cube = computingWorkspace.cubeWorkspace.metadata
        val dims = cube.dimensions
        val scopes = computingWorkspace.ctx.cubeDataLockScopes
        _dataLockFilter = scopes.dimensionKeysFilter
        _existDataLockScopes = scopes !is EmptyCubeDataLockScopes
        _cube = cube

        val orFilter = OrFilter()
        units.forEach { ExistTargetComputingTask.joinTargetFilter(it.target, dims, orFilter) }
        val queryBuilder = QueryBuilder(cube)
        val query = queryBuilder.query
        // With no target filter there is nothing to clear, so the task closes at once, and
        // `_querySession` below stays null.
        if (!orFilter.hasChildren) {
            close()
        } else {
            val targetFilter = ExistTargetComputingTask.optimizeSameDimension(orFilter)

            queryBuilder.addFilter(computingWorkspace.computingLevel.filter)
            queryBuilder.query.filter = query.filter?.let {
                val filter = AndFilter()
                filter.add(it)
                filter.add(targetFilter)
                filter
            } ?: targetFilter

            if (_existDataLockScopes) {
                require(scopes is BitMapCubeDataLockScopes)
                // Dimensions covered by the data lock scopes are marked with -1
                val oneMemberDimensions = IntArray(dims.count) { index ->
                    val dimension = dims[index]
                    // Every cube dimension is selected so that the reader exposes dimension
                    // fields, from which `RowKeyReader` rebuilds each row's full key.
                    query.dimensions.add(dimension)
                    if (dimension in scopes.dimensions)
                        -1
                    else
                        index
                }
                _oneMemberDimensions = oneMemberDimensions
            }

            // The row index is the only value the writer needs to locate and null out each row.
            query.includeRowIndexField = true
            query.excludeDynamicCalcResult = true
        }
        query
    }
    /**
     * Skipped for a task that closed in the constructor, which leaves this null; `executeJobCore`
     * then fails on `!!`.
     */
    private val _querySession = if (isClosed) null else computingWorkspace.cubeWorkspace.createQuerySession(_query, true)

    private var job: Future<*>? = null

    override fun onStarting() {
        val parentOlapContext = OlapContext.getCurrentContext()
        // The writer runs on the executor inside a child of the caller's `OlapContext`, so it
        // shares that context while draining `channel` alongside the reader.
        job = executor.submit(
                {
                    var writer: IInputRowWriter? = null
                    OlapContext.newContext(
                            parentOlapContext,
                            action = {
                                val fixedMeasures = computingWorkspace.fixedMeasures
                                val isFixedMeasureChanged = BoxedBoolean()
                                val measures = ComputingWorkspace.FixedMeasureValues(computingWorkspace.mainMeasure, fixedMeasures, isFixedMeasureChanged)
                                val strategy = ReadonlyStrategy.withReadonlyStrategy(
                                        CalcNullStrategy(
                                                measures,
                                                isFixedMeasureChanged),
                                        measures,
                                        computingWorkspace.cubeWorkspace.metadata,
                                        computingWorkspace.mainMeasure)
                                writer = computingWorkspace.cubeWorkspace.createWriter(
                                        strategy,
                                        transaction)
                                val continueToken = CancellableToken.continueToken
                                while (continueToken.canContinue()) {
                                    // The 100 ms timeout lets the loop re-check the cancel token
                                    // while no buffer is arriving.
                                    val buf = channel.poll(100, TimeUnit.MILLISECONDS)
                                    // Identity comparison: only the shared `poison` instance stops
                                    // the loop, and an empty buffer from the reader is never that
                                    // instance.
                                    if (buf === poison) break
                                    if (buf === null) {
                                        continueToken.canContinue()
                                        continue
                                    }
                                    // The producer leaves the position after the last index it
                                    // wrote; `flip` rewinds it so that exactly those indexes are
                                    // read, including from a partly filled final buffer.
                                    buf.flip()
                                    while (buf.remaining() != 0) {
                                        // Reset before each row, because `update4Calc` receives
                                        // the same `measures` object for every row.
                                        measures.mainMeasureValue = null
                                        writer!!.update4Calc(buf.get(), measures)
                                    }
                                }
                            },
                            catchAction = { ex ->
                                OlapContext.tryGetContext(ICancellable::class.java)?.let { it.cancel(ex) }
                                channel.clear()
                            },
                            finallyAction = {
                                writer?.force()
                                writer?.close()
                            }
                    )
                })
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        _querySession!!.createReader().use { reader ->
            var buf: LongBuffer? = null
            // Each `rowIndexField.current` value is the index that is later handed to
            // `update4Calc`.
            val rowIndexField = reader.selectFields["__rowIndex__"] as IRowIndexSelectField
            val rowKeyReader = if (_existDataLockScopes) kotlin.run {
                val dims = reader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray()
                RowKeyReader(_cube, dims, _oneMemberDimensions)
            } else null
            val continueToken = CancellableToken.continueToken
            while (reader.next() && continueToken.canContinue()) {
                if (rowKeyReader !== null) {
                    val key = SimpleRowKey(rowKeyReader.cube)
                    rowKeyReader.optimizedFill(key.array)
                    // A row whose rebuilt key matches the data lock filter is not queued, so it is
                    // never nulled.
                    if (_dataLockFilter.match(key)) continue
                }
                // A buffer is queued only once it is full, and a fresh one is allocated for the
                // next index.
                if (buf === null || buf.remaining() == 0) {
                    if (buf !== null) {
                        channel.put(buf)
                    }
                    // 32 * 1024 bytes / 8 = 4096 row indexes per buffer, so a full channel holds
                    // up to 4,194,304 queued indexes.
                    buf = ByteBuffer.allocate(32 * 1024).asLongBuffer()
                }
                buf!!.put(rowIndexField.current)
            }
            // Sends the partly filled last buffer, and skips it when no index was written after
            // the last allocation.
            if (buf !== null && buf.position() > 0) {
                channel.put(buf)
            }
        }
    }

    override fun closeCore() {
        // `poison` is queued after every data buffer, so the writer applies all pending indexes
        // before it stops.
        channel.put(poison)
        // Waits for the writer job to finish before the query session is closed.
        job?.get()
        _querySession?.close()
        CancellableToken.continueToken.canContinue()
    }
}
