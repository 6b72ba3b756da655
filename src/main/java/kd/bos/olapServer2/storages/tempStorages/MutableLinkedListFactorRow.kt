/*
 * Collects calculation-unit rows keyed by dimension keys and, for each row, a chain of factor
 * values kept as a singly linked list inside the shared factorList. keyMap assigns row numbers,
 * and calcUnitIdList, mainCubeRowIndexList and factorLinkListEntry are parallel lists at those
 * numbers, where factorLinkListEntry holds the index of the row's newest chain node and 0 or less
 * means no chain. Rows are written through add and updateTargetValue and read back only through
 * CalcUnitRowIterator, which turns a row's chain into an array indexed by factor id.
 */
package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.collections.IImmutableDictionary
import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListInt
import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.CubeMeasureKey
import kd.bos.olapServer2.computingEngine.Factor
import kd.bos.olapServer2.computingEngine.IComputingResultIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.Res

class MutableLinkedListFactorRow(private val keyMap: IMutableMapProxy<IDimensionKeys, CalcUnitFactor>,
                                 private val calcUnitIdList: IMutableListInt,
                                 private val mainCubeRowIndexList: IMutableListLong,
                                 private val factorLinkListEntry: IMutableCanSetListLong,
                                 private val factorList: MutableListFactorRow) : IMutableList<CalcUnitFactor> {

    override fun add(value: CalcUnitFactor): Long {
        // The result, negative for a new key, is returned to the caller unchanged.
        val rowIndex = keyMap.getOrAddKey(value)
        //负值表示新加入的键，实际行号为 -rowIndex - 1
        if (rowIndex < 0) {
            val mapIndex = -rowIndex - 1
            // Each parallel list must take its entry at the key's position; a first key gets -1,
            // so mapIndex 0, and every add here must return 0.
            require(calcUnitIdList.add(value.calcUnitId) == mapIndex)
            require(mainCubeRowIndexList.add(value.mainCubeRowIndex) == mapIndex)
            // A negative factorId adds the row with no chain (head 0); otherwise the chain starts
            // with this one node.
            val linkId = if (value.factorId < 0) 0L else factorList.add(CalcUnitFactorNode(value.factorId, value.value))
            require(factorLinkListEntry.add(linkId) == mapIndex)
        } else {
            val mapIndex = rowIndex
            // For a repeated key the new node is pushed in front of the old head, so chains run
            // newest to oldest.
            if (value.factorId >= 0) {
                factorLinkListEntry[mapIndex] = factorList
                        .add(CalcUnitFactorNode(factorLinkListEntry[mapIndex], value.factorId, value.value))
            }
        }
        return rowIndex
    }
    /**
     * Keeps the target value in the row's head node: a row without a chain gets a new node with
     * factorId 0, which getFactorArray skips, otherwise the head node's value is overwritten.
     */
    fun updateTargetValue(index: Long, newValue: Any?) {
        require(0 <= index && index < factorLinkListEntry.count)
        val lastFactorIndex = factorLinkListEntry[index]
        if (lastFactorIndex <= 0) {
            factorLinkListEntry[index] = factorList.add(CalcUnitFactorNode(0, newValue))
        } else {
            factorList.updateFactorValue(lastFactorIndex, newValue)
        }
    }

    override val count: Long
        get() = keyMap.count

    val factorCount: Long
        get() = factorList.count

    /**
     * Rows are read only through iterator.
     */
    override operator fun get(index: Long): CalcUnitFactor {
        throw NotSupportedException()
    }

    private fun getFactorRows(index: Long): IReferenceIterator<CalcUnitFactorBasicNode> {
        require(0 <= index && index < factorLinkListEntry.count)
        return FactorRowIterator(factorList, factorLinkListEntry[index])
    }

    //region class FactorRowIterator
    private class FactorRowIterator(private val factorList: IMutableList<CalcUnitFactorNode>, startIndex: Long)
        : IReferenceIterator<CalcUnitFactorBasicNode> {
        private var _nextFactorIndex: Long = startIndex
        private var _currentFactorRow = CalcUnitFactorBasicNode.empty

        /**
         * Follows next links until an index of 0 or less, copying each node's id and value.
         */
        override operator fun next(): Boolean {
            return if (_nextFactorIndex > 0) {
                val curFactor = factorList[_nextFactorIndex]
                _currentFactorRow = CalcUnitFactorBasicNode(curFactor.factorId, curFactor.value)
                _nextFactorIndex = curFactor.next
                true
            } else false
        }

        override val current: CalcUnitFactorBasicNode
            get() = _currentFactorRow
    }
    //endregion

    fun iterator() = CalcUnitRowIterator()

    inner class CalcUnitRowIterator : IComputingResultIterator {
        private var _currentIndex: Long = -1
        private var _factorArray = arrayOfNulls<Any>(0)

        // Starts at -1, so next must be called before reading any property.
        override operator fun next(): Boolean {
            _currentIndex++
            return _currentIndex < count
        }

        val calcUnitId: Int
            get() = calcUnitIdList[_currentIndex]
        override val targetKey: IDimensionKeys
            get() = keyMap.getKey(index)
        override val mainCubeRowIndex: Long
            get() = mainCubeRowIndexList[_currentIndex]
        val index: Long
            get() = _currentIndex
        override val targetValue: Any?
            get() {
                // Reads the head node, the one updateTargetValue writes.
                val factorIndex = factorLinkListEntry[index]
                return if (factorIndex <= 0) null else factorList[factorIndex].value
            }

        // Returns the shared _factorArray buffer, cleared and refilled, so the next call
        // overwrites it; each value sits at its factorId.
        fun getFactorArray(): Array<Any?> {
            val sourceFactorList = getFactorRows(_currentIndex)
            var array = _factorArray
            array.fill(null)

            while (sourceFactorList.next()) {
                val factor = sourceFactorList.current
                val factorId = factor.factorId
                array = array.addOrUpdate(factorId, factor.value)
            }

            return array
        }
        // Ids of 0 or less are ignored; an id beyond the end grows the buffer to (id + 1) * 2,
        // e.g. id 4 on an empty buffer gives 10, and keeps it for later rows. A slot already
        // holding a non-null value fails require.
        private fun Array<Any?>.addOrUpdate(index: Int, value: Any?): Array<Any?> {
            if (index <= 0) return this
            var array: Array<Any?>
            if (this@addOrUpdate.size <= index) {
                array = copyOf((index + 1) * 2)
                _factorArray = array
            }
            else array = this
            if (array[index] != null) require(false) { Res.format(Res.mutableLinkedListFactorRowException_1, index, array[index], value) }
            array[index] = value
            return array
        }

        /**
         * 返回当前行的因子值数组，并补充禁用广播因子的值。
         */
        fun getFactorArray(targetKey: IDimensionKeys, disableBroadcastFactors: List<Factor>,
                           factorResult: IImmutableDictionary<IDimensionKeys, Any?>?,
                           linkedFactorResult: MMapLinkedCubeFactorListCollection.ImmutableLinkedCubeFactorListCollection?,
                           cacheKey: SimpleRowKey): Array<Any?> {
            var array = getFactorArray()
            if (factorResult == null && linkedFactorResult == null) {
                return array
            }
            for (factor in disableBroadcastFactors) {
                // cacheKey is caller-owned scratch: it is set to targetKey, then each position in
                // overrideDimensionIndexes takes the factor's data value before the lookup.
                if (factor.cubeId == 0) {
                    //自身因子，记录因子值。
                    targetKey.array.copyInto(cacheKey.array)
                    val data = factor.data
                    val overrideDimensionIndexes = factor.overrideDimensionIndexes
                    for (i in overrideDimensionIndexes) {
                        cacheKey.array[i] = data[i]
                    }

                    // id must be non-null; with no factorResult, null is stored.
                    array = array.addOrUpdate(factor.id!!, factorResult?.tryGetValue(cacheKey))
                } else {
                    //实例因子，记录实例因子值的引用。
                    val cubeFactorValues = linkedFactorResult?.tryGetValue(
                            CubeMeasureKey(factor.cubeId, factor.data.overrideMeasure)) { cache, cubeRelation ->
                        factor.data.apply {
                            // A non-negative data entry is used as is; a negative one maps the
                            // position to the main cube and translates targetKey's member there
                            // into the linked cube's member.
                            for (index in cache.indices) {
                                if (this[index] >= 0) {
                                    cache[index] = this[index]
                                } else {
                                    val mainDimPos = cubeRelation.tryMapToMain(index)
                                    cache[index] = cubeRelation.tryMapToLinked(mainDimPos, targetKey.array[mainDimPos])
                                }
                            }
                        }
                    }
                    array = array.addOrUpdate(factor.id!!, cubeFactorValues)
                }
            }
            return array
        }
    }
}
