/*
 * Returns at most top rows of a source reader, ordered by the given fields. On the first next call
 * it reads the whole source into a heap bounded to top rows, then serves the heap's rows one at a
 * time. The exposed field collection reads through a shared pointer, and next moves that pointer
 * to each buffered row, so field values change after each successful next.
 */
package kd.bos.olapServer2.query

import java.io.IOException

import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.dataSources.OrderBy
import kd.bos.olapServer2.dataSources.OrderByItem
import kd.bos.olapServer2.metadata.DirectPointer
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.ISelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.tools.Res

class MeasureOrderByQueryReader(
    private val source: IQueryReader,
    top: Long,
    orderBy: List<OrderByItem>
) : IQueryReader {
    private val limit: Int
    private val realValue: DirectPointer<Array<Any?>?>
    private val currentRow: ISelectFieldCollection
    private val orderTypes: Array<OrderBy>
    private val valueIndexes: IntArray
    private val rowIterator: Lazy<Iterator<Array<Any?>>>
    override val selectFields: ISelectFieldCollection
        get() = currentRow

    override fun next(): Boolean {
        val result = rowIterator.value.hasNext()
        if (result) realValue.current = rowIterator.value.next()
        return result
    }

    @Throws(IOException::class)
    override fun close() {
        source.close()
    }

    companion object {
        internal val orderByMaxLimitConfigItem =
            OlapConfigItem.OlapConfigIntTypeItem("Query_OrderByMaxLimitCount", 1000, 1, Int.MAX_VALUE)

        var limitCount: Int
            get() = orderByMaxLimitConfigItem.value
            set(value) {
                orderByMaxLimitConfigItem.value = value
            }
    }

    init {
        limit = top.toInt()
        realValue = DirectPointer(null)
        currentRow = SelectFieldCollectionRowCreator.create(source.selectFields, realValue)
        // top must lie between 1 and the current limitCount, so the heap never keeps more than
        // that many rows.
        require(1 <= top && top <= limitCount)
        val orderTypesTmp: MutableList<OrderBy> = ArrayList()
        valueIndexes = IntArray(orderBy.size)
        for (i in orderBy.indices) {
            val item: OrderByItem = orderBy[i]
            // Each sort field must exist among the source's fields; its position is stored so the
            // heap can compare rows by column index.
            val field: ISelectField = source.selectFields.tryGet(item.name) ?: throw Res.getNotSupportedException(
                Res.measureOrderByQueryReaderException_1, this
            )
            orderTypesTmp.add(item.type)
            valueIndexes[i] = source.selectFields.indexOf(field)
        }
        orderTypes = orderTypesTmp.toTypedArray()
        // Lazy, so the source is only read when next is first called; every source row passes
        // through the heap, which keeps only limit of them.
        rowIterator = lazy {
            val heap = SelectFieldCollectionRowHeap(limit, valueIndexes, orderTypes)
            while (source.next()) heap.add(source.selectFields)
            heap.iterator()
        }
    }
}
