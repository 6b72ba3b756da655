/*
 * Exposes measure values by effective index 0 until count, each mapped to its own measure index.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.common.ignoreValue

interface IMeasureValues {
    val count: Int

    fun getMeasureValue(effectiveMeasureIndex : Int): Any?

    fun getMeasureIndex(effectiveMeasureIndex : Int): Int

    /**
     * Empty values give -1 here and ignoreValue below.
     */
    val firstMeasureIndex: Int
        get() = if (count == 0) -1 else getMeasureIndex(0)

    val firstMeasureValue: Any?
        get() = if (count == 0) ignoreValue else getMeasureValue(0)
}
