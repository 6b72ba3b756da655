/*
 * Add-or-update strategy for plain saves that drops measures whose incoming value equals the
 * stored one. allowAdd admits a new record when any effective measure is neither ignoreValue nor
 * null. modifiedValue marks unchanged measures in row and returns newValue.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.BoxedBoolean
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.metadata.Measure

internal class SaveStrategy(
    private val row: InputRow,
    private val measureSize: Int,
    private val meaArray: Array<Measure>,
    private val isFixedMeasureChanged: BoxedBoolean
) : IAddOrUpdateStrategy<IMeasureValues> {
    override fun allowAdd(): Boolean {
        for (effectiveMeasureIndex in 0 until measureSize) {
            val value: Any? = row.values.getMeasureValue(effectiveMeasureIndex)
            if (value !== ignoreValue && value != null) {
                return true
            }
        }

        return false
    }

    override fun modifiedValue(index: Long, originalValue: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
        var hasAnyValid = false
        for (effectiveMeasureIndex in 0 until measureSize) {
            val newMeasure = newValue.getMeasureValue(effectiveMeasureIndex)
            if (newMeasure !== ignoreValue) {
                val oldMeasure = originalValue.getMeasureValue(newValue.getMeasureIndex(effectiveMeasureIndex))
                // Equal values are marked ignoreValue in row so they are not rewritten. For
                // example, stored 7 with incoming 7 is dropped, while incoming 8 is kept and
                // counts as a change.
                if (DragonEngine.valueEquals(newMeasure, oldMeasure)) {
                    row.setMeasureValue(effectiveMeasureIndex, ignoreValue)
                } else {
                    hasAnyValid = true
                }
            }
        }

        // If no effective measure changed, the measures from measureSize to the end of meaArray
        // are also marked ignoreValue and isFixedMeasureChanged is set.
        if (!hasAnyValid && measureSize < meaArray.size) {
            for (measureIndex in measureSize until meaArray.size) {
                row.setMeasureValue(measureIndex, ignoreValue)
            }
            isFixedMeasureChanged.value = true
        }

        return newValue
    }

}
