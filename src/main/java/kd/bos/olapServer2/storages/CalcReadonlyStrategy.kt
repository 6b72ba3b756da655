/*
 * Adapts the readonly storage strategy for computation so that writes go only into a fixed
 * measure-values holder from the computing workspace, and only for the main measure. The holder is
 * also returned as newValue, so a value set at index 0 is what newValue then shows.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.tools.Res

/**
 * 计算用的只读策略，只允许写入主度量值。
 */
internal class CalcReadonlyStrategy(private val measureValues: ComputingWorkspace.FixedMeasureValues, baseStrategy: IAddOrUpdateStrategy<IMeasureValues>?, cube: Cube, measureSize: Int) : ReadonlyStrategy(baseStrategy, cube, measureSize) {
    /**
     * A key built from an empty int array; currentKey returns this same instance on every call.
     */
    private val _errorKey = IntArrayDimensionKeys(emptyIntArray)
    override val currentKey: IDimensionKeys get() {
        return _errorKey
    }

    override val newValue: IMeasureValues get() {
        return measureValues
    }

    override fun setMeasureValue(effectiveMeasureIndex: Int, value: Any?) {
        // Index 0 is the main measure: setMeasureValue(0, 5.0) stores 5.0 in the holder, while
        // setMeasureValue(1, x) throws a not-supported exception.
        if (effectiveMeasureIndex == 0) {
            measureValues.mainMeasureValue = value
        } else {
            throw Res.getNotSupportedException(Res.readonlyStrategyException_5)
        }
    }
}
