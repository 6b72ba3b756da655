package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

/**
 * The writes of the computing engine.
 */
interface IInputRowWriter4Calc : IAbstractInputRowWriter {
    /**
     * Adds a row whose key the caller knows to be new.
     */
    fun add4Calc(key: IDimensionKeys, values: IMeasureValues)

    /**
     * Updates the row at rowIndex, a global row index (see RowIndexUtil).
     */
    fun update4Calc(rowIndex: Long, values: IMeasureValues)

    fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues)
}
