/*
 * Holds the factor nodes of one row as three parallel lists (next pointer, factor id, value) that
 * share one index per node. add appends to all three, get rebuilds a node from a single index, and
 * a new row starts with an empty node at index 0.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListInt
import kd.bos.olapServer2.collections.IMutableListLong

/**
 * 因素计算的单行因素数据<br/>包含因素链表，每个因素形成一个节点。<br/>一个因素节点包括三个属性：
 * 因素id<br/>因素值<br/>指向下一个因素节点的指针。<br/>构造时若列表为空，会先填入一个空因素节点
 * @property nextList
 * @property factorIDList
 * @property factorValueList
 * @property count
 */
class MutableListFactorRow(
        private val nextList: IMutableListLong,
        private val factorIDList: IMutableListInt,
        private val factorValueList: IMutableCanSetList<Any?>) : IMutableList<CalcUnitFactorNode>, Closeable {
    init {
        //初始化一个空因素节点
        if (count == 0L) {
            // Ensures index 0 always exists, so a row built on empty lists starts with a count of
            // 1.
            this.add(CalcUnitFactorNode.empty)
        }
    }

    override val count: Long
        get() = factorValueList.count

    override fun add(value: CalcUnitFactorNode): Long {
        nextList.add(value.next)
        factorIDList.add(value.factorId)
        // The returned index comes from the value list, which matches the other two lists only
        // while all three grow together.
        return factorValueList.add(value.value)
    }

    override fun get(index: Long): CalcUnitFactorNode {
        return CalcUnitFactorNode(nextList[index], factorIDList[index], factorValueList[index])
    }

    override fun close() {
        (nextList as? Closeable)?.close()
        (factorIDList as? Closeable)?.close()
        (factorValueList as? Closeable)?.close()
    }
    //<editor-fold desc="因素计算需要的特殊方法">
    /**
     * 更新指定下标的因素的值。非线程安全。
     */
    fun updateFactorValue(index: Long, newValue: Any?) {
        // For a row with a count of 3, only indexes 0, 1 and 2 pass this check.
        require(index in 0 until factorValueList.count)
        factorValueList[index] = newValue
    }
    //</editor-fold>
}
