/*
 * Reads query results over rows added in a sandbox. The input rows are wrapped in a bitmap
 * resource container, and the execution plan turns that container into a row index iterator. A
 * temporary QueryReader then builds one select field for each dimension and each measure of the
 * query. next advances that shared iterator, so every field reads the row it points at; close does
 * nothing.
 */
package kd.bos.olapServer2.query.sandboxs

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.query.QueryExecutionPlan
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.QueryReader
import kd.bos.olapServer2.selects.SelectFieldCollection
import kd.bos.olapServer2.storages.sandboxs.SandboxBitmapResourceContainer
import kd.bos.olapServer2.storages.sandboxs.SandboxInputRowList

internal class SandboxAddedDataQueryReader(query : Query,
                                  queryExecutionPlan: QueryExecutionPlan,
                                  sandboxInputRowList : SandboxInputRowList,
                                  isParallel : Boolean = false,
                                  ignoreDimensionFields : IntArray = emptyIntArray
                                 ) : IQueryReader {

    private val sandboxBitmapResourceContainer : SandboxBitmapResourceContainer = SandboxBitmapResourceContainer(sandboxInputRowList)
    private val queryRowIndexIterator : IRowIndexIterator
    private val _fields : ISelectFieldCollection

    init {
        // isParallel chooses buildForParallel over build. The resulting iterator is shared by the
        // select fields, the row index field and next.
        queryRowIndexIterator = if (isParallel) queryExecutionPlan.buildForParallel(sandboxBitmapResourceContainer) else queryExecutionPlan.build(sandboxBitmapResourceContainer)
        val tempReader = QueryReader(sandboxBitmapResourceContainer,
                sandboxBitmapResourceContainer.count,
                queryRowIndexIterator,
                ignoreDimensionFields)
        // The capacity is the number of dimensions plus the number of measures, plus one when the
        // row index field is requested, which matches the adds that follow.
        val fields = SelectFieldCollection(this.getCalcFieldCount(query))
        query.dimensions.forEach { fields.add(tempReader.buildSelectField(it)) }
        query.measures.forEach { fields.add(tempReader.buildSelectField(it)) }
        // The row index field is added last, after all dimensions and measures.
        if (query.includeRowIndexField) fields.add(SandboxAddedRowIndexSelectField(queryRowIndexIterator))
        _fields = fields
    }

    private fun getCalcFieldCount(query: Query): Int {
        return query.dimensions.count + query.measures.count +
                (if (query.includeRowIndexField) 1 else 0)
    }

    override val selectFields: ISelectFieldCollection
        get() = _fields

    override fun next(): Boolean {
        return queryRowIndexIterator.next()
    }

    override fun close() {
    }

}
