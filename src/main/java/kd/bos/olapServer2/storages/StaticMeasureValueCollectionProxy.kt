/*
 * Presents a smaller measure collection as one of size count. For each entry of currentMeasures,
 * effectiveMeasurePositions gives that entry's effective index, and any effective index that is
 * not listed reads as ignoreValue.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.dataEntities.IMeasureValues

/**
 * 表示一个静态的度量值集合代理
 * 用于一个有选择的使用静态度量值集合
 * @param currentMeasures 当前的度量值集合
 * @param effectiveMeasurePositions 有效的度量位置
 */
class StaticMeasureValueCollectionProxy(val currentMeasures: IMeasureValues,
                                        private val effectiveMeasurePositions:IntArray,
                                        override val count: Int) :IMeasureValues{
    init {
        require(effectiveMeasurePositions.size == currentMeasures.count)
    }

    override fun getMeasureValue(effectiveMeasureIndex: Int): Any? {
        require(0 <= effectiveMeasureIndex && effectiveMeasureIndex < this.count)
        // This is a linear search. For example, with positions [2,5], effective index 5 gives
        // realIndex 1 and returns the second value of currentMeasures, while index 3 yields
        // ignoreValue.
        val realIndex = effectiveMeasurePositions.indexOf(effectiveMeasureIndex)
        return if(realIndex == -1) ignoreValue else currentMeasures.getMeasureValue(realIndex)
    }

    override fun getMeasureIndex(effectiveMeasureIndex: Int): Int {
        require(0 <= effectiveMeasureIndex && effectiveMeasureIndex < this.count)
        return effectiveMeasureIndex
    }
}
