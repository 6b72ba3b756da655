/*
 * Records the first measure value seen for a row so it can be read back later, keyed per partition
 * by the row's offset inside that partition. Only partitions listed as observed at construction
 * get a map, so writes to other partitions are dropped and reads from them return null. An offset
 * at or beyond the partition's row count in partitionRowSizeSnapshot is out of range: reads then
 * get a shared null value and writes are ignored. The maps are concurrent, so setOrigin and
 * getOrigin may run on several threads.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.storages.RowIndexUtil

class CubeOriginValueCollection(val partitionRowSizeSnapshot: LongArray, observerPartitions: List<Int>, private val measureCount:Int) {

    /**
     * The shared result returned for every out-of-range read.
     */
    private val nullValue = NullMeasureValues(measureCount)

    /**
     * There is one slot per partition in the snapshot, and slots stay null for partitions that are
     * not observed.
     */
    private val items: Array<ConcurrentMap<Long, IMeasureValues>?> = arrayOfNulls(partitionRowSizeSnapshot.size)

    init {
        // An observed partition index that is not below the snapshot size throws
        // ArrayIndexOutOfBoundsException here.
        observerPartitions.forEach { partition ->
            items[partition] = ConcurrentHashMap()
        }
    }

    /**
     * 获取原始值。如果发现是分区没有数据时，认为该数据已经比原来还原
     */
    fun getOrigin(rowIndex: Long): IMeasureValues? {
        // Splits the global row index into a partition number and a row offset through
        // RowIndexUtil.
        val partitionIndex = RowIndexUtil.getPartitionPosition(rowIndex)
        val partitionRowIndex = RowIndexUtil.getPartitionRowIndex(rowIndex)

        //如果已经超出分区范围，认为已经撤回，不需要进行过滤
        return if (isOutOfPartitionRange(partitionIndex, partitionRowIndex)) {
            nullValue
        }
        else {
            // The result is null when the partition is not observed or no origin was recorded for
            // this row.
            items[partitionIndex]?.get(partitionRowIndex)
        }
    }

    fun setOrigin(partitionIndex: Int, partitionRowIndex: Long, value: IMeasureValues) {
        val t = items[partitionIndex] ?: return
        //如果不存在原始值，才记录
        if(!isOutOfPartitionRange(partitionIndex, partitionRowIndex)) {
            // The get check avoids building a new value when one already exists, and putIfAbsent
            // still keeps the first writer if two threads race.
            if (t.get(partitionRowIndex) == null) {
                // Only measure 0 of the given value is kept.
                t.putIfAbsent(partitionRowIndex, SingleMeasureValues(0, value.getMeasureValue(0)))
            }
        }
    }

    /**
     * For example, with a snapshot count of 100 rows, offset 99 is in range and offset 100 is out.
     */
    private fun isOutOfPartitionRange(partitionIndex: Int, partitionRowIndex: Long) =
            partitionRowIndex >= partitionRowSizeSnapshot[partitionIndex]

    /**
     * The public form takes a global row index and splits it the same way getOrigin does.
     */
    fun isOutOfPartitionRange(rowIndex: Long): Boolean {
        val partitionIndex = RowIndexUtil.getPartitionPosition(rowIndex)
        val partitionRowIndex = RowIndexUtil.getPartitionRowIndex(rowIndex)

        return isOutOfPartitionRange(partitionIndex, partitionRowIndex)
    }
}
