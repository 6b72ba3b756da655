/*
 * Accumulates aggregation results into one row per dimension key, with the row number coming from
 * keyMap and the main-cube row index and measure value kept in parallel lists at that position.
 * add either merges an incoming measure into an existing row with DragonEngine.add or appends a
 * new row, AggResultIterator reads the rows in order, and close closes whichever backing
 * structures are Closeable.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.collections.getOrAdd
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.IComputingResultIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class MutableListAggResult(private val keyMap: IMutableIndexMap<IDimensionKeys>,
                           private val mainCubeRowIndexList: IMutableListLong,
                           private val measureValueList: IMutableCanSetList<Any?>)
    : IMutableList<AggResult>, Closeable {

    override fun add(value: AggResult): Long {
        //负值表示新加入的键，实际行号为 -dimSeqNo - 1
        val dimSeqNo =  if (value.targetKeyIndexAtMainCube < 0) keyMap.getOrAdd(value.key)
            else -(keyMap.add(value.key) + 1)
        return if (dimSeqNo >= 0) {
            // The stored and incoming measures are combined.
            measureValueList[dimSeqNo] = DragonEngine.add(measureValueList[dimSeqNo], value.measureValue)
            dimSeqNo
        } else {
            val newRowIndex = -dimSeqNo - 1
            require(newRowIndex == mainCubeRowIndexList.add(value.targetKeyIndexAtMainCube))
            require(newRowIndex == measureValueList.add(value.measureValue))
            newRowIndex
        }
    }

    /**
     * Rows are read only through iterator.
     */
    override fun get(index: Long): AggResult {
        throw NotSupportedException()
    }

    override val count: Long
        get() = keyMap.count

    fun iterator(): IComputingResultIterator = AggResultIterator()

    override fun close() {
        (keyMap as? Closeable)?.close()
        (mainCubeRowIndexList as? Closeable)?.close()
        (measureValueList as? Closeable)?.close()
    }

    private inner class AggResultIterator : IComputingResultIterator {
        private var _currentIndex: Long = -1

        override val mainCubeRowIndex: Long
            get() = mainCubeRowIndexList[_currentIndex]

        override val targetValue: Any?
            get() = measureValueList[_currentIndex]

        override val targetKey: IDimensionKeys
            get() = keyMap.getKey(_currentIndex)

        override operator fun next(): Boolean {
            _currentIndex++
            return _currentIndex < count
        }
    }
}
