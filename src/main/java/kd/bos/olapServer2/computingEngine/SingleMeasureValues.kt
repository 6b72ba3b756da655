/*
 * Holds exactly one measure: its cube measure index and a mutable value that defaults to
 * ignoreValue. Only effective index 0 is accepted, and any other index makes require throw
 * IllegalArgumentException.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.dataEntities.IMeasureValues

class SingleMeasureValues(val mainMeasureIndex:Int, var mainMeasureValue: Any? = ignoreValue):IMeasureValues {
    override val count: Int = 1
    override val firstMeasureIndex: Int
        get() = mainMeasureIndex

    override fun getMeasureValue(effectiveMeasureIndex: Int): Any? {
        require(effectiveMeasureIndex == 0) { "Failed requirement." }
        return mainMeasureValue
    }

    override fun getMeasureIndex(effectiveMeasureIndex: Int): Int {
        require(effectiveMeasureIndex == 0) { "Failed requirement." }

        return mainMeasureIndex
    }

    override val firstMeasureValue: Any? get()=
        mainMeasureValue
}
