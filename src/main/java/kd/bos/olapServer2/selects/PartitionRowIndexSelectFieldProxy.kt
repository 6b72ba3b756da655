/*
 * Reports the wrapped row-index field's current value combined with the partition position through
 * RowIndexUtil.getRowIndex; the position is mutable so the proxy can be rebound to each partition.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.storages.RowIndexUtil

class PartitionRowIndexSelectFieldProxy : SelectFieldProxy<IRowIndexSelectField> , IRowIndexSelectField {
    var partitionPosition: Int

    constructor(partitionPosition: Int, realField: IRowIndexSelectField) : super(realField) {
        this.partitionPosition = partitionPosition;
    }

    override val current: Long
        get() = RowIndexUtil.getRowIndex(partitionPosition, this.realField.current)
}
