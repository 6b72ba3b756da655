/*
 * Writer for saving input rows; one abstract addOrUpdate takes keys and values.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.IMeasureValues

interface IInputRowWriter4Save : IAbstractInputRowWriter {
    /**
     * Splits the row into its keys and values and delegates to the abstract overload.
     */
    fun addOrUpdate(row: IInputRow): Boolean = addOrUpdate(row.keys, row.values)

    fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean
}
