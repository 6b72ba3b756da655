/*
 * Stores sandbox-added rows as keys positioned in an index map, with values kept at matching
 * positions in a settable list. A position therefore serves as the row index for update and
 * getAddedDataValue.
 */
package kd.bos.olapServer2.storages.sandboxs

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.MutableDictionary
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class SandboxMutableDictionary4Added(
    keysIndexMap: IMutableIndexMap<IDimensionKeys>,
    valuesList: IMutableCanSetList<Any?>) : MutableDictionary<IMutableIndexMap<IDimensionKeys>, IMutableCanSetList<Any?>, IDimensionKeys, Any?>(keysIndexMap, valuesList) {

    fun add(key: IDimensionKeys, value: Any?) {
        val index = indexMap.add(key)
        val add = valueList.add(value)
        // Fails if the key and value positions drift apart, because every later lookup relies on
        // them matching.
        require(add == index)
    }

    fun update(rowIndex: Long, value: Any?) {
        valueList.set(rowIndex, value)
    }

    fun getAddedDataValue(rowIndex: Long) = valueList.get(rowIndex)
}
