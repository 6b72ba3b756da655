/*
 * Wraps an optional base strategy and captures a row's original measure values each time an
 * existing row is modified, exposing them through originalValues. Adds and the final modified
 * value go to the base strategy, or pass through unchanged when there is none. The capture buffers
 * are rebuilt only when the incoming measure layout changes. originalValues therefore reflects
 * only the latest modification.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.MeasureCollection
import kd.bos.olapServer2.metadata.OlapDataFormats

/**
加载原始数据值的策略
 */
class LoadOriginalValuesStrategy(
    private val baseStrategy: IAddOrUpdateStrategy<IMeasureValues>?,
    private val measures: MeasureCollection
) : IAddOrUpdateStrategy<IMeasureValues> {
    /**
     * Capture state starts empty, so the first modification with a non-empty newValue builds real
     * buffers.
     */
    private var _originalValues: StaticMeasureValueCollection = StaticMeasureValueCollection(0)
    private var _realPositions: IntArray = emptyIntArray
    private var _effectiveMeasurePositions: IntArray = emptyIntArray
    private var _staticMeasureValueCollectionProxy: StaticMeasureValueCollectionProxy = StaticMeasureValueCollectionProxy(_originalValues, _effectiveMeasurePositions, 0)
    val originalValues: IMeasureValues get() = _staticMeasureValueCollectionProxy

    override fun allowAdd(): Boolean {
        return baseStrategy?.allowAdd() ?: true
    }

    override fun addedValue(index: Long, newValue: IMeasureValues): IMeasureValues {
        return baseStrategy?.addedValue(index, newValue) ?: newValue
    }

    override fun modifiedValue(
        index: Long,
        originalValue: IMeasureValues,
        newValue: IMeasureValues
    ): IMeasureValues {
        //原始数据的指标有可能和输入行中的指标不同
        var originalValues: StaticMeasureValueCollection = _originalValues
        var realPositions: IntArray = _realPositions
        // The buffers are rebuilt if the count differs or any measure index differs. For example,
        // earlier indexes [2,5] and new indexes [2,6] trigger a rebuild.
        if (originalValues.count != newValue.count || _effectiveMeasurePositions.indices.any { _effectiveMeasurePositions[it] != newValue.getMeasureIndex(it) }) {
            val count = newValue.count
            originalValues = StaticMeasureValueCollection(count)
            val effectiveMeasurePositions = IntArray(count)
            realPositions = IntArray(count)
            for (i in 0 until count) {
                val position = newValue.getMeasureIndex(i)
                val measure = measures[position]
                // Each real position says where to read in the stored row, which can differ from
                // the input position for Dif measures.
                val realPosition: Int = getRealMeasurePosition(measure)
                realPositions[i] = realPosition
                effectiveMeasurePositions[i] = position
            }
            _realPositions = realPositions
            _originalValues = originalValues
            _effectiveMeasurePositions = effectiveMeasurePositions
            _staticMeasureValueCollectionProxy = StaticMeasureValueCollectionProxy(originalValues, effectiveMeasurePositions, originalValue.count)
        }


        // Values are copied in place on every call, so the next modification overwrites what
        // originalValues showed.
        for (i in 0 until newValue.count) {
            val originValue: Any? = originalValue.getMeasureValue(realPositions[i])
            originalValues[i] = originValue
        }

        return baseStrategy?.modifiedValue(index, originalValue, newValue) ?: newValue
    }

    //存储到增量时应该用原始值有可能是DIF
    private fun getRealMeasurePosition(measure: Measure): Int {
        // A Dif measure resolves recursively through leftMeasure until it reaches a non-Dif
        // measure, whose position is used. A Dif measure with no leftMeasure fails the require.
        if (measure.dataFormat == OlapDataFormats.MeasureFormat_Dif) {
            val leftMeasure = measure.leftMeasure
            require(leftMeasure != null)
            return getRealMeasurePosition(leftMeasure)
        }
        return measure.position
    }
}
