/*
 * Keeps the first limit rows, by a multi-key sort order, out of a stream of field collections by
 * snapshotting their current values into arrays. Until limit rows arrive they are stored unsorted;
 * once full, the arrays form a max-heap so the root is the row that sorts last and is evicted
 * next. Iteration heap-sorts a copy, yielding rows ascending by the comparator.
 */
package kd.bos.olapServer2.query

import java.util.Collections
import kd.bos.olapServer2.dataSources.OrderBy
import kd.bos.olapServer2.selects.ISelectFieldCollection

class SelectFieldCollectionRowHeap(private val limit: Int, private val valueIndexes: IntArray, orderTypes: Array<OrderBy>) : Iterable<Array<Any?>> {

    private val comparator: SelectFieldRowComparator = SelectFieldRowComparator(valueIndexes, orderTypes)
    private var _count = 0
    companion object{
        private val emptyArray = emptyArray<Any?>()
    }
    /**
     * Shared sentinel that marks unfilled slots; iterator drops them by identity, so a real row is
     * never mistaken for one.
     */
    private var _heapTopNode: Array<Any?> = emptyArray
    private val heapRows: Array<Array<Any?>> = Array(limit) { emptyArray }

    fun add(value: ISelectFieldCollection) {
        if (_count != limit) {
            // Field values are live views that change with the source, so they are copied into a
            // fresh array here.
            heapRows[_count++] = getRowValue(value)
            if (_count == limit) {
                // Heapify only once the array is full, so heapRows[0] becomes the worst kept row.
                changeHead(heapRows)
                _heapTopNode = heapRows[0]
            }
        } else {
            // Only the sort slots of a reused array are filled, as the comparator reads no others.
            // Example, ascending on one key with limit 3: kept 5, 7, 9, root 9; a new 6 gives 9 >
            // 6, so 9 is overwritten and the root becomes 7. A tie is not > 0, so the earlier row
            // stays.
            if (comparator.compare(_heapTopNode, setCompareValueCache(value)) > 0) {
                replaceRowValue(heapRows[0], value)
                changeHead(heapRows)
                _heapTopNode = heapRows[0]
            }
        }
    }

    private var _cache: Array<Any?>? = null
    private fun setCompareValueCache(value: ISelectFieldCollection): Array<Any?> {
        // The cache is sized from the first row's count and reused by every later call.
        val cache = _cache ?: Array<Any?>(value.count) { null }.also { _cache = it }
        valueIndexes.forEach {
            cache[it] = value[it].getCurrentValue()
        }
        return cache
    }

    private fun getRowValue(row: ISelectFieldCollection): Array<Any?> {
        val result = Array<Any?>(row.count) {
            row[it].getCurrentValue()
        }
        return result
    }

    private fun replaceRowValue(data: Array<Any?>, row: ISelectFieldCollection) {
        row.withIndex().forEach {
            data[it.index] = it.value.getCurrentValue()
        }
    }

    override fun iterator(): Iterator<Array<Any?>> {
        return when {
            _count == 0 -> Collections.emptyIterator()
            // Not yet a heap, so a plain sort of the filled slots gives the order.
            _count != limit -> heapRows.filter { it !== emptyArray }.sortedWith(comparator).iterator()
            else -> {
                //reverse for sort by ASC
                heapRows.copyOf().also {
                    // Heap sort: move the root (largest) to the end, then sift down the shrinking
                    // prefix; working on a copy leaves heapRows a valid heap for later add calls.
                    for (i in it.size - 1 downTo 1) {
                        val temp = it[0]
                        it[0] = it[i]
                        it[i] = temp
                        heap(it, i, 0)
                    }
                }.iterator()
            }
        }
    }

    private fun changeHead(arr: Array<Array<Any?>>) {
        // Sifts down from index (size - 1) / 2 back to 0, which covers every parent; for size 5 it
        // visits 2, 1, 0.
        val max = (arr.size - 1) / 2
        for (i in max downTo 0) {
            heap(arr, arr.size, i)
        }
    }

    //adjust by node as max value node head
    private fun heap(arr: Array<Array<Any?>>, size: Int, index: Int) {
        //左分叉节点
        var leftNode = 2 * index + 1
        //右分叉节点
        var rightNode = 2 * index + 2
        //选出三个节点中数值最大的做为
        var max = index
        if (leftNode < size && comparator.compare(arr[leftNode], arr[max]) > 0) {
            max = leftNode
        }
        if (rightNode < size && comparator.compare(arr[rightNode], arr[max]) > 0) {
            max = rightNode;
        }

        // A child was larger, so swap it up and continue sifting down from that child, whose
        // subtree may now break the heap rule.
        if (max != index) {
            val temp = arr[max];
            arr[max] = arr[index];
            arr[index] = temp;
            heap(arr, size, max);
        }
    }
}
