/*
 * Stateless singleton reader for the no-rows case: next is always false, so there is never a
 * current row, and the accessors throw NotSupportedException.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 没有任何行的动态计算阅读器。
 */
object EmptyDynamicCalcReader : IDynamicCalcReader {
    override fun next(): Boolean = false

    override val currentDimensionKey: IDimensionKeys
        get() = throw NotSupportedException()

    override val currentValue: Any?
        get() = throw NotSupportedException()
}
