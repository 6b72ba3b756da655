/*
 * Builds the key-map proxies that turn an incoming element into a row index of a calculation
 * result, and offers the shared add-or-update step. Each create overload wraps a key map in an
 * IMutableMapProxy and passes it, along with the value lists, to a result container. Returned
 * indexes are read by sign: zero or above is an existing row, while a negative value r marks a new
 * row at index -r - 1.
 */
package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableIndexMapLong
import kd.bos.olapServer2.collections.IMutableListInt
import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.collections.getOrAdd
import kd.bos.olapServer2.common.LongPair
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.dataEntities.IDimensionKeys

object MutableListCalcResult {
    /// <summary>
    /// 根据目标键获取行号，否则新增加一行到计算结果中
    /// </summary>
    fun add(getOrAddKey: () -> Long, addValue: (Long) -> Unit, updateValue: (Long) -> Unit):Long {
        val rowIndex = getOrAddKey()
        // A result of -4 decodes to row 3, which addValue appends; an index of zero or above goes
        // to updateValue instead.
        if (rowIndex < 0)
        {
            val newRowIndex = -rowIndex - 1
            addValue(newRowIndex)//在原表行末尾新增加一行
        }
        else
        {
            updateValue(rowIndex)
        }

        // Returns the still-encoded index, so the caller can tell from its sign that a row was
        // added.
        return rowIndex;
    }

    /**
     * Proxy for factor rows; getElement is not supported, so rows can be added but not read back
     * as elements.
     */
    private fun <E> createMutableMapProxy1(keyMap:IMutableIndexMap<IDimensionKeys>,getTargetKey:(E)->IDimensionKeys,getMainCubeRowIndex:(E)->Long):IMutableMapProxy<IDimensionKeys,E>
    {
        return object : IMutableMapProxy<IDimensionKeys,E> {

            override val count: Long
                get() = keyMap.count

            override fun getOrAddKey(value: E): Long {
                // Elements without a main-cube row share a row with earlier elements of the same
                // target key, while those with one always get a fresh key entry, even for a
                // repeated key.
                if(getMainCubeRowIndex(value)<0)
                    return keyMap.getOrAdd(getTargetKey(value));

                // Encoded as a new row, e.g. index 5 becomes -6.
                return -(keyMap.add(getTargetKey(value)) + 1);
            }

            override fun getKey(index: Long): IDimensionKeys {
                return keyMap.getKey(index)
            }

            override fun getElement(index: Long): E {
                throw NotSupportedException()
            }
        }
    }

    fun create(keyMap: IMutableIndexMap<IDimensionKeys>, calcUnitIdList: IMutableListInt, mainCubeRowIndexList: IMutableListLong, factorLinkListEntry: IMutableCanSetListLong, factorList: MutableListFactorRow): MutableLinkedListFactorRow {
        val createMapProxy = createMutableMapProxy1<CalcUnitFactor>(keyMap, { it.targetKey},{it.mainCubeRowIndex});

        return MutableLinkedListFactorRow(createMapProxy, calcUnitIdList, mainCubeRowIndexList, factorLinkListEntry, factorList)
    }

    private fun <E> createMutableMapProxy2(keyMap:IMutableIndexMap<IDimensionKeys>,getTargetKey:(E)->IDimensionKeys,element:(Long)->E):IMutableMapProxy<IDimensionKeys,E>
    {
        return object : IMutableMapProxy<IDimensionKeys,E> {

            override val count: Long
                get() = keyMap.count

            override fun getOrAddKey(value: E): Long {
                return keyMap.getOrAdd(getTargetKey(value));
            }

            override fun getKey(index: Long): IDimensionKeys {
                return keyMap.getKey(index)
            }

            override fun getElement(index: Long): E {
                return element(index)
            }
        }
    }

    fun create(keyMap: IMutableIndexMap<IDimensionKeys>, measureValueList: IMutableCanSetList<Any?>): MutableListDynamicCalcResult<KeyValueEntry<IDimensionKeys, Any?>> {
        // Element i is rebuilt from key i and measure value i, so the key map and measure list
        // must stay index-aligned.
        val createMapProxy = createMutableMapProxy2<KeyValueEntry<IDimensionKeys, Any?>>(keyMap,{it.key},{ KeyValueEntry(keyMap.getKey(it), measureValueList[it]) });

        return MutableListDynamicCalcResult(createMapProxy, measureValueList)
    }

    /**
     * Like the second proxy but over long keys; getKey turns the stored long back into dimension
     * keys through converter.
     */
    private fun <E> createMutableMapProxy3(keyMap:IMutableIndexMapLong,converter:ILongConverter<IDimensionKeys>,getTargetKey:(E)->Long,element:(Long)->E):IMutableMapProxy<IDimensionKeys,E>
    {
        return object : IMutableMapProxy<IDimensionKeys,E> {

            override val count: Long
                get() = keyMap.count

            override fun getOrAddKey(value: E): Long {
                return keyMap.getOrAdd(getTargetKey(value));
            }

            override fun getKey(index: Long): IDimensionKeys {
                val key = keyMap.getKey(index);

                return converter.toY(key);
            }

            override fun getElement(index: Long): E {
               return element(index)
            }
        }
    }
    fun create(keyMap: IMutableIndexMapLong, converter: ILongConverter<IDimensionKeys>, measureValueList: IMutableCanSetList<Any?>): MutableListDynamicCalcResult<LongPair<Any?>> {
        // Elements carry the raw long key, not the converted one.
        val createMapProxy = createMutableMapProxy3<LongPair<Any?>>(keyMap,converter,{it.key},{ LongPair(keyMap.getKey(it), measureValueList[it]) })
        return MutableListDynamicCalcResult(createMapProxy, measureValueList)
    }
}
