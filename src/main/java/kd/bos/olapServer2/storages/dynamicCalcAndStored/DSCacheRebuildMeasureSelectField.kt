/*
 * Wraps a measure select field so that rebuild queries read values as they were before the update.
 * When an origin value is recorded for the current row index, it is used. Otherwise the real
 * field's current value passes through.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IRowIndexSelectField

/**
 * 返回基础值，而不是计算后值。
 */
class DSCacheRebuildMeasureSelectField(
    private val realMeasureField: IMeasureSelectField,
    private val originValues: CubeOriginValueCollection,
    private val rowIndexItr: IRowIndexSelectField,
    private val measureIndex: Int
): IMeasureSelectField {
    override val current: Any?
        get()
        {
            val realCurrent = realMeasureField.current
            val originValue = originValues.getOrigin(this.rowIndexItr.current)
            if (originValue == null)
                return realCurrent
            // Only measure index 0 is replaced by the origin value. Every other index keeps the
            // real value even when an origin is recorded.
            return when(this.measureIndex)
            {
                0 -> originValue.getMeasureValue(measureIndex)
                else -> realCurrent
            }
        }
    override val name: String
        get() = realMeasureField.name
}
