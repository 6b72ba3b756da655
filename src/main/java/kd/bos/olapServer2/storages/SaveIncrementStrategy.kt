/*
 * Add-or-update strategy for incremental saves, where incoming measures are added to the stored
 * ones rather than replacing them. allowAdd admits a new record only if some effective measure is
 * not null or default. modifiedValue writes each result into row and returns row.values.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.BoxedBoolean
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.metadata.Measure

internal class SaveIncrementStrategy(
    private val row: InputRow,
    private val measureSize: Int,
    private val meaArray: Array<Measure>,
    private val isFixedMeasureChanged: BoxedBoolean
) : IAddOrUpdateStrategy<IMeasureValues> {
    override fun allowAdd(): Boolean {
        for (effectiveMeasureIndex in 0 until measureSize) {
            val value: Any? = row.values.getMeasureValue(effectiveMeasureIndex)
            if (!DragonEngine.isNullOrDefaultValue(value)) {
                return true
            }
        }

        return false
    }

    override fun modifiedValue(index: Long, originalValue: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
        var hasAnyValid = false
        for (effectiveMeasureIndex in 0 until measureSize) {
            val newMeasure = newValue.getMeasureValue(effectiveMeasureIndex)
            val result: Any? =
                if (newMeasure === ignoreValue || newMeasure === undefined || DragonEngine.isNullOrDefaultValue(newMeasure)) {
                    ignoreValue
                } else {
                    hasAnyValid = true
                    val currentValue = originalValue.getMeasureValue(newValue.getMeasureIndex(effectiveMeasureIndex))
                    // If the stored value is undefined, the incoming value is used as is.
                    // Otherwise both go to DragonEngine.add; for example, stored 10 and incoming 5
                    // become add(10, 5).
                    if (currentValue === undefined) {
                        newMeasure
                    } else {
                        DragonEngine.add(currentValue, newMeasure)
                    }
                }

            row.setMeasureValue(effectiveMeasureIndex, result)
        }

        // If no effective measure carried a value, the measures from measureSize up to
        // meaArray.size are marked ignoreValue. For example, with measureSize 2 and four measures,
        // indices 2 and 3 are marked. The caller is then told through isFixedMeasureChanged.
        if (!hasAnyValid && measureSize < meaArray.size) {
            for (measureIndex in measureSize until meaArray.size) {
                row.setMeasureValue(measureIndex, ignoreValue)
            }
            isFixedMeasureChanged.value = true
        }

        return row.values
    }

}
