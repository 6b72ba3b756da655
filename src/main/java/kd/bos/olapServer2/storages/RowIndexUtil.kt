package kd.bos.olapServer2.storages

/**
 * A global row index of a partitioned cube packs the partition position into bits 40 to 62 and
 * the row index inside the partition into bits 0 to 39. Partition position 0 leaves the row index
 * unchanged, and negative values (-1: no row) keep a negative partition position.
 */
object RowIndexUtil {
    private const val PARTITION_SHIFT = 40
    private const val PARTITION_ROW_INDEX_MASK = (1L shl PARTITION_SHIFT) - 1L

    fun getRowIndex(partitionPosition: Int, partitionRowIndex: Long): Long {
        return (partitionPosition.toLong() shl PARTITION_SHIFT) or partitionRowIndex
    }

    fun getPartitionPosition(rowIndex: Long): Int {
        return (rowIndex shr PARTITION_SHIFT).toInt()
    }

    fun getPartitionRowIndex(rowIndex: Long): Long {
        return rowIndex and PARTITION_ROW_INDEX_MASK
    }
}
