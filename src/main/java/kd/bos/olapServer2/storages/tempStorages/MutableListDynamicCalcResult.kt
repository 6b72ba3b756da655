/*
 * Holds a calculation result as two parallel tables: a key proxy that maps each target key to a
 * row, and a measure list holding one value per row. add either appends a value for a new key or
 * merges it into the existing row's value. Reads, counting and iteration go through the proxy,
 * which supplies the row count, and close releases both tables.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.computingEngine.IValueEntry
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/// <summary>
/// 可变的计算结果(布局为：目标键表 + 度量值表)
/// </summary>
public class MutableListDynamicCalcResult<E : IValueEntry<*>> : IMutableList<E>, Iterable<KeyValueEntry<out IDimensionKeys,Any?>>, Closeable
{
    private val keyMap:IMutableMapProxy<IDimensionKeys,E>;

    private val measureValueList:IMutableCanSetList<Any?>;

    constructor(keyMap: IMutableMapProxy<IDimensionKeys, E>, measureValueList: IMutableCanSetList<Any?>) {
        this.keyMap = keyMap;
        this.measureValueList = measureValueList;
    }

    override fun add(value: E): Long {
        //目标键
        val rowIndex = keyMap.getOrAddKey(value);
        // A negative index means a new row; e.g. -1 decodes to row 0, and the appended value must
        // land at that same index, otherwise keys and values would drift apart, so a mismatch is
        // rejected.
        if (rowIndex < 0)
        {
            val newRowIndex = -rowIndex - 1

            val index = measureValueList.add(value.value);
            if (newRowIndex != index) {
                throw IllegalArgumentException("Failed requirement.");
            }
        }
        else
        {
            // Repeated key: the new value is combined with the stored one through DragonEngine.add
            // and written back in place.
            measureValueList[rowIndex] = DragonEngine.add(measureValueList[rowIndex], value.value);
        }

        return rowIndex;
    }

    override fun get(index: Long): E {
        return keyMap.getElement(index);
    }



    override val count: Long
        get() {
        return keyMap.count
    }

    override fun iterator(): Iterator<KeyValueEntry<out IDimensionKeys, Any?>> {
        return Itr(keyMap, measureValueList);
    }

    override fun close() {
        if(keyMap is Closeable)
            keyMap.close();

        if(measureValueList is Closeable)
            measureValueList.close();
    }

    private class Itr<E : IValueEntry<*>> : Iterator<KeyValueEntry<out IDimensionKeys, Any?>>
    {
        private val keyMap:IMutableMapProxy<IDimensionKeys,E>;
        private var currentIndex:Long;
        private val measureValueList:IMutableCanSetList<Any?>;
        /**
         * The row count is fixed when the iterator is made, so rows added afterwards are not
         * visited.
         */
        private val count:Long

        constructor(keyMap: IMutableMapProxy<IDimensionKeys, E>, measureValueList: IMutableCanSetList<Any?>)
        {
            this.keyMap = keyMap;
            this.measureValueList = measureValueList;

            currentIndex = 0;
            count = keyMap.count;
        }

        override fun hasNext(): Boolean {
            return currentIndex<count
        }

        override fun next(): KeyValueEntry<out IDimensionKeys, Any?> {
            val j = currentIndex++

            return KeyValueEntry<IDimensionKeys, Any?>(keyMap.getKey(j),measureValueList[j]);
        }
    }
}
