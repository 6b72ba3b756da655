/*
 * Ties ReadonlyStrategy to one InputRow: the current key and new measure values are read from the
 * row on each access, and every measure write goes into it. baseStrategy, cube and measureSize
 * pass straight to the base class.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.metadata.Cube

internal class SaveReadonlyStrategy(
    val row: InputRow,
    baseStrategy: IAddOrUpdateStrategy<IMeasureValues>?,
    cube: Cube, measureSize: Int
) : ReadonlyStrategy(baseStrategy, cube, measureSize) {
    override val currentKey: IDimensionKeys get() {
        return row.keys
    }

    override val newValue: IMeasureValues get() {
        return row.values
    }

    override fun setMeasureValue(effectiveMeasureIndex: Int, value: Any?) {
        row.setMeasureValue(effectiveMeasureIndex, value)
    }

}
