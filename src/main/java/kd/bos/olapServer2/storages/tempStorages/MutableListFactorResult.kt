/*
 * Stores factor-analysis results as key/value pairs by keeping dimension keys in an index map and
 * their measures in a list at matching positions. add writes both sides, getValue reads a measure
 * through the key's map index, and close releases whichever backing store is Closeable.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.getOrAdd
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 因素分析的计算结果。<br/>包含key:measure的map。
 * @property dimMap
 * @property measureValueList
 * @property count
 */
class MutableListFactorResult(
        private val dimMap: IMutableIndexMap<IDimensionKeys>,
        private val measureValueList: IMutableCanSetList<Any?>
) : IMutableList<KeyValueEntry<IDimensionKeys, Any?>>, Closeable {
    override fun add(value: KeyValueEntry<IDimensionKeys, Any?>): Long {
        val innerIndex = dimMap.getOrAdd(value.key)
        // A negative result is decoded as -i-1, so -3 maps to position 2.
        val realIndex = if (innerIndex >= 0) innerIndex else -innerIndex - 1
        val index = measureValueList.add(value.value)
        // The value has already been appended when this check runs; it fails when the key's map
        // position differs from the list position it was stored at.
        require(realIndex == index)
        return realIndex
    }

    override fun get(index: Long): KeyValueEntry<IDimensionKeys, Any?> {
        throw NotSupportedException()
    }

    override val count:Long
        get() {
            return dimMap.count
        }

    override fun close() {
        (dimMap as? Closeable)?.close()
        (measureValueList as? Closeable)?.close()
    }

    //<editor-fold desc="因素计算特有的API">
    /**
     * 从内部缓存获取指定值（特有方法），找不到key时返回null
     */
    fun getValue(key: IDimensionKeys): Any? {
        val index = dimMap.getKeyIndex(key)
        if (index < 0) {
            return null
        }
        return measureValueList[index]
    }
    //</editor-fold>
}
