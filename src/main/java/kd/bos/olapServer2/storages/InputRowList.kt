/*
 * Stores cube input rows as a dictionary from dimension keys to measure values, kept in a key
 * index map and a value list that share row positions. Every write path sets a dirty flag. flush
 * persists data only when that flag is set, then records the row count, increments the data
 * version and bumps the change version. Key lookups first resolve a row index and treat a negative
 * index as absent.
 */
package kd.bos.olapServer2.storages

import java.util.AbstractMap

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableDictionaryObserver
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.MeasureValuesList
import kd.bos.olapServer2.collections.MutableDictionary
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.verify
import kd.bos.olapServer2.memoryMappedFiles.containers.DataVersionMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.ICubeMainMetadata

class InputRowList(
    keysIndexMap: IMutableIndexMap<IDimensionKeys>,
    valuesList: IMutableCanSetList<IMeasureValues>,
    private val versionManager: ChangeVersionManager,
    val splitCount: Long,
    private val cubeMainMetadata: ICubeMainMetadata,
    private val dataVersionMetadata: DataVersionMetadata
) : MutableDictionary<IMutableIndexMap<IDimensionKeys>, IMutableCanSetList<IMeasureValues>, IDimensionKeys, IMeasureValues>(keysIndexMap, valuesList) {
    private var _dirty: Boolean = false
    /**
     * One boxed key is reused for all rows. update points it at the changed row and returns it, so
     * a caller must use the result before the next update.
     */
    private val _cachedBoxedKey: BoxedDimensionKeys = BoxedDimensionKeys(indexMap)
    fun addOrUpdate(row: IInputRow): Long {
        return addOrUpdate(row.keys, row.values, null, null)
    }

    override fun addOrUpdate(
        key: IDimensionKeys,
        value: IMeasureValues,
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        dataObserver: IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>?
    ): Long {
        verify(key)
        val ret = super.addOrUpdate(key, value, strategy, dataObserver)
        // Long.MIN_VALUE from the base call counts as no change and leaves the dirty flag unset.
        if (ret != Long.MIN_VALUE) {
            _dirty = true
        }
        return ret
    }

    internal fun add(keys: IDimensionKeys, values: IMeasureValues): Long {
        // add accepts only new keys: an existing key throws, and the message carries its current
        // row index.
        if (indexMap.getKeyIndex(keys) >= 0) {
            throw RuntimeException("$keys at cube line:${indexMap.getKeyIndex(keys)}" )
        }
        val index = indexMap.add(keys)
        val index2 = valueList.add(values)
        // Both stores must append at the same position, or keys and values would drift out of
        // step.
        require(index2 == index)
        _dirty = true
        return index2
    }

    internal fun update(rowIndex: Long, values: IMeasureValues): IDimensionKeys {
        valueList[rowIndex] = values
        _dirty = true
        _cachedBoxedKey.index = rowIndex
        return _cachedBoxedKey
    }

    override fun flush() {
        if (_dirty) {
            super.flush()

            // Metadata changes only after the base flush succeeds, so the row count and data
            // version follow persisted data.
            cubeMainMetadata.rowCount = count
            dataVersionMetadata.dataVersion += 1
            versionManager.updateChangeVersion()

            _dirty = false
        }
    }

    operator fun contains(keys: IDimensionKeys): Boolean {
        return indexMap.getKeyIndex(keys) >= 0
    }

    operator fun get(keys: IDimensionKeys): IMeasureValues? {
        val rowIndex = indexMap.getKeyIndex(keys)
        return if (rowIndex < 0) null else valueList[rowIndex]
    }

    operator fun get(keys: IDimensionKeys, measureValueIndex: Int): Any? {
        val index = indexMap.getKeyIndex(keys)
        return when {
            // An absent row yields undefined, not null.
            index < 0 -> undefined
            // A MeasureValuesList returns the single requested measure. Any other list returns the
            // whole row's values and ignores measureValueIndex.
            valueList is MeasureValuesList -> valueList.get(index, measureValueIndex)
            else -> valueList[index]
        }
    }

    operator fun get(index: Long): Map.Entry<IDimensionKeys, IMeasureValues> {
        return AbstractMap.SimpleEntry(indexMap.getKey(index), valueList[index])
    }

    fun getMeasureValues(index: Long): IMeasureValues {
        return valueList[index]
    }

    fun getKeyIndex(key: IDimensionKeys): Long {
        return indexMap.getKeyIndex(key)
    }
}
