/*
 * Measure values of a fixed count where every in-range index reads null and maps to itself as its
 * measure index. An out-of-range index fails require with IllegalArgumentException.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.dataEntities.IMeasureValues

internal class NullMeasureValues(override val count: Int) : IMeasureValues {
    override fun getMeasureValue(effectiveMeasureIndex: Int): Any? =
            require(effectiveMeasureIndex in 0 until count).let { null }

    override fun getMeasureIndex(effectiveMeasureIndex: Int): Int =
            require(effectiveMeasureIndex in 0 until count).let { effectiveMeasureIndex }

    override val firstMeasureValue: Any?
        get() = null
}
