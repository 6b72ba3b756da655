/*
 * Measure values where every index in 0 until count returns the same fixedValue and maps to itself
 * as its measure index. Any other index fails require with IllegalArgumentException.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.dataEntities.IMeasureValues

class SimpleFixedMeasureValues<T>(override val count: Int, private val fixedValue: T) : IMeasureValues {
    override fun getMeasureValue(effectiveMeasureIndex: Int): Any? =
            require(effectiveMeasureIndex in 0 until count).let { fixedValue }

    override fun getMeasureIndex(effectiveMeasureIndex: Int): Int =
            require(effectiveMeasureIndex in 0 until count).let { effectiveMeasureIndex }

    override val firstMeasureValue: Any?
        get() = fixedValue
}
