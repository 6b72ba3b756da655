package kd.bos.olapServer2.selects

import kd.bos.olapServer2.query.IRowIndexIterator

/**
 * The row index column ("__rowIndex__"): the index of the row that rowIndexItr stands on.
 */
class RowIndexSelectField(private val rowIndexItr: IRowIndexIterator) : IRowIndexSelectField {
    override val name: String
        get() = ROW_INDEX_FIELD_NAME

    override val current: Long
        get() = rowIndexItr.current

    companion object {
        const val ROW_INDEX_FIELD_NAME = "__rowIndex__"

        /**
         * Stands for the row index column before a real one is bound, e.g. behind proxies.
         */
        val emptyRowIndexSelectField: IRowIndexSelectField = RowIndexSelectField(IRowIndexIterator.Empty)
    }
}
