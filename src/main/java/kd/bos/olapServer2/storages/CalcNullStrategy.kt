/*
 * A calculation strategy that, when the main measure is already ignoreValue or the stored row has
 * no value for the new first measure, sets every later fixed measure to ignoreValue and raises the
 * shared changed flag. newValue itself is returned unchanged.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.BoxedBoolean
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.dataEntities.IMeasureValues

class CalcNullStrategy(private val measure: ComputingWorkspace.FixedMeasureValues, private val isFixedMeasureChanged: BoxedBoolean) : IAddOrUpdateStrategy<IMeasureValues> {
    override fun modifiedValue(index: Long, originalValue: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
        var ignoreMainMeasureValue = false
        if (measure.mainMeasureValue === ignoreValue) {
            ignoreMainMeasureValue = true
        } else if (originalValue.getMeasureValue(newValue.firstMeasureIndex) == null) {
            // Because the measure object is shared, later calls then take the first branch without
            // looking at the stored row.
            measure.mainMeasureValue = ignoreValue
            ignoreMainMeasureValue = true
        }
        if (ignoreMainMeasureValue && newValue.count > 1) {
            for (i in 1 until newValue.count) {
                measure.setMeasureValue(i, ignoreValue)
            }
            isFixedMeasureChanged.value = true
        }
        return newValue
    }
}
