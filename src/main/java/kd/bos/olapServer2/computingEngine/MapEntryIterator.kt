/*
 * Adapts a plain Iterator of key-to-result entries to the next/property cursor style: next pulls
 * one entry, and the properties read its key, the result's measure value and its main-cube row
 * index.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 把以维度键为键、计算结果为值的条目序列作为计算结果游标读取。
 */
class MapEntryIterator(private val source: Iterator<Map.Entry<IDimensionKeys, ComputingResult>>) : IComputingResultIterator {
    private var _current: Map.Entry<IDimensionKeys, ComputingResult>? = null

    override fun next(): Boolean {
        if (source.hasNext()) {
            _current = source.next()
            return true
        }
        // Cleared at the end, so reading any property after next returns false throws.
        _current = null
        return false
    }

    override val targetKey: IDimensionKeys
        get() = _current!!.key

    override val targetValue: Any?
        get() = _current!!.value.measureValue

    override val mainCubeRowIndex: Long
        get() = _current!!.value.targetKeyIndexAtMainCube
}
