/*
 * Reads treat a value as unset only when it is the very same object as the undefined marker
 * (identity, not equality). flush touches only the current layer and leaves the source list as it
 * is.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

import kd.bos.olapServer2.common.undefined

//新值只写入currentMeasure，未设置的位置从sourceMeasure读取
internal class MutableDifferenceSparseList<E>(
    private val currentMeasure: IMutableSparseList<E>,
    private val sourceMeasure: IMutableSparseList<E>
) : IMutableSparseList<E>, Flushable {

    override fun get(index: Long): E {
        val value = currentMeasure.get(index)
        return if(value === undefined) sourceMeasure[index] else value
    }

    override fun set(index: Long, value: E) {
        currentMeasure[index] = value
    }

    override fun flush() {
        (currentMeasure as? Flushable)?.flush()
    }
}
