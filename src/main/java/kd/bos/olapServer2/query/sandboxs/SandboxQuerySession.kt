/*
 * Answers a query against a sandbox by reading the real cube's rows and dropping those whose row
 * index the sandbox marks as out of partition range. When the sandbox has added or updated rows,
 * that stream is chained with a reader over the added rows. Measures of real rows are then served
 * through SandboxMeasureSelectField, which gets the row index field and a snapshot of the
 * updated-row dictionary taken with the sandbox data lock. The constructor changes the given query
 * so the row index is always selected, because both range filtering and update lookups key on it.
 * A last wrapper applies notUndefinedIterator when every measure supports undefined.
 */
package kd.bos.olapServer2.query.sandboxs

import java.io.IOException

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.toReferenceIterator
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.query.FlatMapQueryReader
import kd.bos.olapServer2.query.QueryExecutionPlan
import kd.bos.olapServer2.query.QueryNextProxyReader
import kd.bos.olapServer2.query.notUndefinedIterator
import kd.bos.olapServer2.query.models.PartitionFilter
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.sandboxs.SandboxInputRowList

internal class SandboxQuerySession(private val query: Query,
                                   realCubeWorkspace: CubeWorkspace,
                                   private val isParallel: Boolean,
                                   private val sandBoxList: SandboxInputRowList,
                                   ignoreDimensionFields: IntArray = emptyIntArray) : IQuerySession {
    private val queryWithoutPartitionFilter: Query
    private val sourceQuerySession: IQuerySession
    private val queryExecutionPlan: QueryExecutionPlan

    init {
        if (!query.includeRowIndexField) {
            query.includeRowIndexField = true
        }

        // Undefined rows are kept from the source, so filtering on undefined happens only once, in
        // notUndefinedReader, after sandbox values are merged in.
        query.includeUndefined = true
        // This copy is used for the added rows and the merge, and its filter has the partition
        // part peeled off, while the real cube session keeps the original filter.
        queryWithoutPartitionFilter = Query().apply {
            dimensions.addAll(query.dimensions)
            measures.addAll(query.measures)
            top = query.top
            excludeDynamicCalcResult = query.excludeDynamicCalcResult
            includeDynamicMemberWhenNullFilter = query.includeDynamicMemberWhenNullFilter
            includeRowIndexField = query.includeRowIndexField
            filter = query.filter?.let { with(PartitionFilter) { it.peelPartitionFilter() } }
        }

        sourceQuerySession = realCubeWorkspace.createQuerySession(query, isParallel, ignoreDimensionFields)
        queryExecutionPlan = QueryExecutionPlan(sandBoxList.addedDataCount, queryWithoutPartitionFilter.filter)
    }

    private fun notUndefinedReader(reader: IQueryReader): IQueryReader {
        // Only measures flagged isSupportUndefined are collected. If even one query measure lacks
        // the flag the sizes differ and the reader is returned unwrapped. With no measures at all
        // both counts are zero and the wrapper is applied with an empty list.
        val measures = query.measures.filter { it.isSupportUndefined }.map { reader.selectFields[it.name] as IMeasureSelectField }.toTypedArray()
        if (measures.size == query.measures.count) {
            val itr = reader.notUndefinedIterator(*measures)
            return QueryNextProxyReader(reader, itr)
        }

        return reader
    }

    override fun createReader(): IQueryReader {
        val firstReader = createSourceReader()
        // With no added and no updated sandbox rows, the filtered real rows are the whole answer.
        val reader = if (sandBoxList.addedDataCount == 0L && sandBoxList.updatedDataCount == 0L) {
            firstReader
        } else {
            val readers: Array<IQueryReader> = arrayOf(firstReader, createAddedDataReader())

            FlatMapQueryReader(queryWithoutPartitionFilter, readers.toReferenceIterator()) { reader, field ->
                if (reader === firstReader && field is IMeasureSelectField) {
                    if (sandBoxList.updatedDataCount > 0) {
                        val index = (reader.selectFields["__rowIndex__"] as IRowIndexSelectField)
                        SandboxMeasureSelectField(field, sandBoxList.dataLock, sandBoxList.createImmutableSandboxUpdatedDict(), index)
                    } else
                        field
                } else
                    field
            }
        }
        return notUndefinedReader(reader)
    }

    private fun createSourceReader(): IQueryReader {
        val parent = sourceQuerySession.createReader()
        val rowIndexField = parent.selectFields["__rowIndex__"] as IRowIndexSelectField
        val source = parent as IIterator
        val itr = object : IIterator {
            override fun next(): Boolean {
                // Advances the parent until its current row index lies inside the sandbox
                // partition range, or until the parent is exhausted.
                while (source.next()) {
                    if (!sandBoxList.isOutOfPartitionRange(rowIndexField.current))
                        return true
                }
                return false
            }
        }
        return QueryNextProxyReader(parent, itr)
    }

    private fun createAddedDataReader(): IQueryReader {
        return SandboxAddedDataQueryReader(queryWithoutPartitionFilter, queryExecutionPlan, sandBoxList, isParallel)
    }

    @Throws(IOException::class)
    override fun close() {
        // Closes only the real cube session; readers returned by createReader are not tracked
        // here.
        sourceQuerySession.close()
    }
}
