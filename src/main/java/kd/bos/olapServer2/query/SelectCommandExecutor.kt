/*
 * Runs one select command against a cube and streams its rows to an output stream or to a
 * callback. The constructor turns the command into a Query, parses an optional boolean measure
 * filter script, and rejects measure ordering unless top is valid. buildResult picks a path by
 * command kind: V1 JSON, distinct, count-distinct, or the general path. Each path opens a query
 * session, wraps its reader with null exclusion, filter, distinct or top steps, and hands the
 * reader to a writer. When the session reports dynamic calculation, a cancellable context token
 * with a timeout is pushed for the whole read.
 */
package kd.bos.olapServer2.query

import java.io.OutputStream

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.common.BoxedBoolean
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.defaultWorkerCount
import kd.bos.olapServer2.computingEngine.dynamicCalc.AbstractDistinctQueryWrapper
import kd.bos.olapServer2.computingEngine.dynamicCalc.DSCacheQuerySession
import kd.bos.olapServer2.computingEngine.dynamicCalc.DistinctQueryWrapper
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcSession
import kd.bos.olapServer2.computingEngine.dynamicCalc.EmptyDistinctQueryWrapper
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonScriptBuiltin
import kd.bos.olapServer2.dataSources.DistinctSelectCommandInfo
import kd.bos.olapServer2.dataSources.OrderByItem
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfoV1
import kd.bos.olapServer2.dataSources.StandardDistinctSelectCommandInfo
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.selects.countDistinct
import kd.bos.olapServer2.selects.DistinctQueryReader
import kd.bos.olapServer2.selects.distinct
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.ParallelQueryReader
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.shrek.dataSources.DimensionItem
import kd.bos.olapServer2.shrek.dataSources.MeasureItem
import kd.bos.olapServer2.shrek.dataSources.SelectMetaData
import kd.bos.olapServer2.shrek.dataSources.SelectMetaDataV1
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * Building a result can change query in place: buildDistinctResult zeroes query.top, and the
 * distinct paths may set excludeDynamicCalcResult.
 */
class SelectCommandExecutor(
        private val command: SelectCommandInfo,
        private val olapWorkspace: OlapWorkspace,
        private val cubeWorkspace: CubeWorkspace,
        private val outputStreamZipMode: String = "") {

    /**
     * Checked between rows in the loops below and passed to every writeAll call.
     */
    private val cancelToken: IContinueToken = CancellableToken.continueToken

    /**
     * Parallel reading is on by default only when more than one worker is configured; it is passed
     * to the session builder and tested in createReader2.
     */
    var isParallel: Boolean = defaultWorkerCount > 1

    /**
     * True when the command has no OR filter; it is passed to the session builder.
     */
    var isSimpleFilter: Boolean = command.orFilter.isEmpty()

    val query: Query

    /**
     * Kotlin runs property initializers and init blocks in source order, so query is built before
     * measureFilter is parsed and before the orderBy check.
     */
    init {
        val queryBuilder = QueryBuilder(cubeWorkspace.metadata)
        queryBuilder.parseCommand(command)
        query = queryBuilder.query
    }

    /**
     * Null when the command has no measure filter script; otherwise the script must return a
     * boolean, or construction fails with a not-supported exception naming the script.
     */
    private val measureFilter: IExpr? = command.measureFilter?.let { script ->
        val expr = DragonScriptBuiltin.parse(script)
        if (!DragonEngine.isBooleanReturnData(expr)) {
            throw Res.getNotSupportedException(Res.unsupportedFilterMeasureException_2,
                    script)
        }
        return@let expr
    }

    init {
        // With any orderBy items, top must lie between 1 and MeasureOrderByQueryReader.limitCount
        // inclusive, so a top of 0 with orderBy throws, while a top of 0 without orderBy is
        // accepted.
        if (command.orderBy.isNotEmpty() && !(1 <= command.top && command.top <= MeasureOrderByQueryReader.limitCount)) {
            throw Res.getRuntimeException(Res.selectCommandExecutorMeasureOrderException_1,
                    1, MeasureOrderByQueryReader.limitCount)
        }
    }

    fun buildResult(outputStream: OutputStream) {
        // Branch order matters: V1 and distinct commands are tested before the SelectCommandInfo
        // branch, which takes every command left over.
        when (command) {
            is SelectCommandInfoV1 -> buildResultV1(outputStream)
            is DistinctSelectCommandInfo -> {
                // includeDistinctCount selects the count path, and that path accepts only
                // non-standard distinct commands.
                if (command.includeDistinctCount) {
                    if (command is StandardDistinctSelectCommandInfo) {
                        // 当前引擎不支持高级去重版本的排重
                        throw NotSupportedException("StandardDistinctSelectCommandInfo not support includeDistinctCount")
                    }
                    buildCountDistinctResult(outputStream)
                } else {
                    // 非高级去重时排除动态计算结果
                    if (command !is StandardDistinctSelectCommandInfo) {
                        query.excludeDynamicCalcResult = true
                    }
                    // Standard distinct commands reach buildDistinctResult with dynamic calc
                    // results still included.
                    buildDistinctResult(outputStream)
                }
            }
            is SelectCommandInfo -> {
                buildResultV3(outputStream)
            }
            else -> {
                throw Res.getNotSupportedException(Res.unsupportedCommandInfoException_1, command.toString());
            }
        }
    }

    /**
     * Shorthand for the callback form with member names in the output.
     */
    fun buildResult(consumer: (Array<Any?>) -> Unit) {
        buildResult(consumer, true)
    }

    /**
     * Both branches close the session through use. When dynamic calc is needed, the timeout token
     * stays on OlapContext for the whole block and is popped in finally even if the block throws.
     */
    private fun IQuerySession.use2(needDynamicCalc: BoxedBoolean, block: (IQuerySession) -> Unit) {
        if (needDynamicCalc.value) {
            val ctxToken = with(CancellableToken) { createCancellable().withTimeout() }
            OlapContext.push(ctxToken)
            try {
                this.use(block)
            } finally {
                OlapContext.pop(ctxToken)
            }
        } else {
            this.use(block)
        }
    }

    fun buildResult(consumer: (Array<Any?>) -> Unit, outputMemberName: Boolean) {
        val needDynamicCalc = BoxedBoolean()
        // createQuerySession runs first and receives needDynamicCalc, so whatever it sets there
        // decides whether use2 pushes a timeout token.
        createQuerySession(needDynamicCalc).use2(needDynamicCalc) { querySession ->
            val queryReader = createReader2(querySession).excludeSpecialMeasure(command.excludeNull, command.excludeNullOrDefault).whereFilter(measureFilter)
            queryReader.use {
                val cube = cubeWorkspace.metadata;
                val dimSize = query.dimensions.count;
                val measureSize = query.measures.count;
                val fields = queryReader.selectFields;
                // Assumes the first dimSize select fields are dimensions; each entry is the member
                // list that turns a field's current index into a member.
                val dims = Array(dimSize) { i -> cube.dimensions.get(fields.get(i).name).members; }
                // One array is reused and overwritten for every row, so a consumer that keeps rows
                // must copy them.
                val values = arrayOfNulls<Any>(fields.count)
                // next() is called before the cancel check, and reading stops as soon as either
                // one fails.
                while (queryReader.next() && cancelToken.canContinue()) {

                    for (i in values.indices) {
                        val field = fields.get(i)
                        // Measures are placed before dimensions: with 2 dimensions and 1 measure,
                        // fields [d0, d1, m0] fill values as [m0, d0, d1], so a dimension at i
                        // moves to i + measureSize and a measure at i moves to i - dimSize.
                        if (field is IDimensionSelectField) {
                            val member = dims[i].get(field.current)
                            // outputMemberName chooses between the member's name and the member
                            // object itself.
                            values[i + measureSize] = if (outputMemberName) member.name else member
                        } else if (field is IMeasureSelectField) {
                            values[i - dimSize] = field.current
                        } else {
                            throw NotSupportedException()
                        }
                    }
                    consumer(values)
                }
            }
        }
    }

    /**
     * The V1 path uses the session's own reader, with no parallel reader, measure filter or top.
     */
    private fun buildResultV1(outputStream: OutputStream) {
        val needDynamicCalc = BoxedBoolean();
        createQuerySession(needDynamicCalc).use2(needDynamicCalc) { querySession ->
            val queryReader =
                querySession.createReader().excludeSpecialMeasure(command.excludeNull, command.excludeNullOrDefault)
            queryReader.use {
                // The first row is read before the writer exists, so an empty result writes
                // nothing, not even the head or end; the do-while then writes that row before
                // reading further.
                if (queryReader.next()) {
                    val selectMetaData = SelectMetaDataV1.build(command, queryReader)
                    val jsonWriter = QueryJsonWriterV1(selectMetaData,
                        outputStream,
                        queryReader.selectFields)
                    jsonWriter.writeHead()
                    do {
                        jsonWriter.writeRow()
                    } while (queryReader.next() && cancelToken.canContinue())
                    jsonWriter.writeEnd()
                }
            }
        }
    }

    /**
     * General path: the reader chain applies null exclusion, then the measure filter, then top
     * with the command's orderBy, whose range the constructor has already checked.
     */
    private fun buildResultV3(os: OutputStream) {
        val needDynamicCalc = BoxedBoolean();
        createQuerySession(needDynamicCalc).use2(needDynamicCalc) { querySession ->
            val queryReader = createReader2(querySession)
                .excludeSpecialMeasure(command.excludeNull, command.excludeNullOrDefault)
                .whereFilter(measureFilter)
                .top(query.top, command.orderBy)
            queryReader.use {
                val selectMetadata = SelectMetaData.build(cubeWorkspace.metadata, command)
                // The writer kind depends on outputStreamZipMode; see createWriter.
                val jsonWriter = this.createWriter(selectMetadata, os, queryReader.selectFields)
                jsonWriter.writeAll(queryReader, cancelToken)
            }
        }
    }

    /**
     * Called on a distinct wrapper in buildDistinctResult, it passes the same workspace, temp
     * pool, query and flags as the member version below.
     */
    private fun AbstractDistinctQueryWrapper.createQuerySession(needDynamicCalc: BoxedBoolean)
            = DynamicCalcQuerySessionBuilder.createQuerySession(cubeWorkspace, olapWorkspace.tempPool,
            query, isParallel, isSimpleFilter, needDynamicCalc)

    private fun createQuerySession(needDynamicCalc: BoxedBoolean)
            = DynamicCalcQuerySessionBuilder.createQuerySession(cubeWorkspace, olapWorkspace.tempPool,
            query, isParallel, isSimpleFilter, needDynamicCalc)

    /**
     * A ParallelQueryReader is used only when parallel reading is on and the session is a dynamic
     * calc or cache session; in every other case rows come serially from the session's own reader.
     */
    private fun createReader2(querySession: IQuerySession): IQueryReader {
        return if ((querySession is DynamicCalcSession || querySession is DSCacheQuerySession) && isParallel) {
            ParallelQueryReader(querySession)
        } else {
            querySession.createReader()
        }
    }

    private fun createWriter(
            selectMetadata: SelectMetaData,
            outputStream: OutputStream,
            selectFields: ISelectFieldCollection)
            : AbstractQueryWriter<DimensionItem, MeasureItem> {
        // Only the exact mode "kdjl" selects binary output; any other value, including the empty
        // default, gives JSON.
        return if (outputStreamZipMode == "kdjl") {
            QueryBinaryWriter(selectMetadata, outputStream, selectFields)
        } else {
            QueryJsonWriter(selectMetadata, outputStream, selectFields)
        }
    }

    private fun buildDistinctResult(outputStream: OutputStream) {
        // Distinct rows are capped at DistinctQueryReader.limitCount. A top of 0 or below means
        // the full cap, a top above the cap is lowered to it, and a top of 50 under a larger cap
        // stays 50.
        val rowLimit = if (query.top <= 0) DistinctQueryReader.limitCount else query.top.coerceAtMost(DistinctQueryReader.limitCount);
        // query.top is zeroed before the session is built from query, which leaves rowLimit,
        // applied after distinct, as the only cap.
        query.top = 0
        // DistinctQueryWrapper is used only when containCalc finds calculation in the query;
        // otherwise an empty wrapper carries just the query.
        val wrapper = if (DynamicCalcQuerySessionBuilder.containCalc(cubeWorkspace, query)) DistinctQueryWrapper(cubeWorkspace, command, query) else EmptyDistinctQueryWrapper(query)
        val needDynamicCalc = BoxedBoolean();
        // The pipeline excludes special measures, applies distinct with the temp pool and wrapper,
        // then takes rowLimit rows with no ordering; the metadata is built with the distinct flag
        // set.
        wrapper.createQuerySession(needDynamicCalc).use2(needDynamicCalc) { querySession ->
            createReader2(querySession)
                .excludeSpecialMeasure(command.excludeNull, command.excludeNullOrDefault)
                .distinct(olapWorkspace.tempPool,cubeWorkspace.metadata, wrapper).top(rowLimit, listOf<OrderByItem>()).use { queryReader ->
                    val selectMetadata = SelectMetaData.build(cubeWorkspace.metadata, command, true)
                    val jsonWriter = createWriter(selectMetadata, outputStream, queryReader.selectFields)
                    jsonWriter.writeAll(queryReader, cancelToken)
                }
        }

    }

    /**
     * The count-distinct path reads from a plain cube session, so there is no timeout token,
     * parallel reader or measure filter, and dynamic calc results are always excluded.
     */
    private fun buildCountDistinctResult(outputStream: OutputStream) {
        // Uses the same cap as buildDistinctResult, but query.top is left unchanged here.
        val rowLimit = if (query.top <= 0) DistinctQueryReader.limitCount else query.top.coerceAtMost(DistinctQueryReader.limitCount);
        query.excludeDynamicCalcResult = true
        cubeWorkspace.createQuerySession(query, false).use { querySession ->
            val queryReader =
                querySession.createReader().excludeSpecialMeasure(command.excludeNull, command.excludeNullOrDefault)
            val reader =
                queryReader.countDistinct(olapWorkspace.tempPool, cubeWorkspace, query).top(rowLimit, listOf<OrderByItem>())
            reader.use {
                // 追加count度量列
                val selectMetadata = SelectMetaData.build(cubeWorkspace.metadata, command, true)
                // The added count column is typed as object, and the writer gets the count
                // reader's fields to match it.
                selectMetadata.addMeasure(MeasureItem("count", OlapDataTypes.`object`));
                val jsonWriter = createWriter(selectMetadata, outputStream, reader.selectFields)
                jsonWriter.writeAll(reader, cancelToken)
            }
        }
    }
}
