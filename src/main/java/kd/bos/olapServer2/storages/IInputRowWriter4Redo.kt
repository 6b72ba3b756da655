/*
 * Row writes used when replaying redo, addressed by partition, plus the rollback checks for
 * undoing a transaction's rows.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

interface IInputRowWriter4Redo : IAbstractInputRowWriter {
    /**
     * expectRowIndex defaults to -1, and expectOldValue below defaults to null, so callers may
     * omit them.
     */
    fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues, expectRowIndex: Long = -1)
    fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues, expectOldValue: IMeasureValues? = null)
    fun addOrUpdate4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues)
    fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean
    fun rollback(partitionId: Int, rowIndex: Long, undoTid: Long, undoValues: IMeasureValues)
}
