package kd.bos.olapServer2.query.sandboxs

import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.RowIndexSelectField
import kd.bos.olapServer2.storages.RowIndexUtil
import kd.bos.olapServer2.storages.sandboxs.SandboxInputRowList

/**
 * The row index column of the rows added in a sandbox: the row's index in the added rows, under the
 * partition position SandboxInputRowList.SANDBOX_ADD_DATA_PARTITION, so the index is told apart
 * from the indexes of cube rows.
 */
class SandboxAddedRowIndexSelectField(private val rowIndexItr: IRowIndexIterator) : IRowIndexSelectField {
    override val name: String
        get() = RowIndexSelectField.ROW_INDEX_FIELD_NAME

    override val current: Long
        get() = RowIndexUtil.getRowIndex(SandboxInputRowList.SANDBOX_ADD_DATA_PARTITION, rowIndexItr.current)
}
