/*
 * Packs Long row indexes into an Int list. A value whose partition position is 8388607 is stored
 * as -(partition row index + 1), and any other value is stored shifted by +2; get reverses both.
 * require throws for values that cannot fit. The write goes only through getRealValue, and flush
 * is passed on when the wrapped list is Flushable.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.io.Flushable
import java.io.IOException

import kd.bos.olapServer2.collections.IMutableCanSetListInt
import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.storages.RowIndexUtil

class KeyIndexList4Int(private val realList: IMutableCanSetListInt) :
    IMutableCanSetListLong,
    Flushable {

    override fun add(value: Long) = realList.add(getRealValue(value))

    private fun getRealValue(value: Long): Int {
        val n = RowIndexUtil.getPartitionPosition(value)

        return if (n == 8388607) {
            val sandboxAddedDataRowIndex = RowIndexUtil.getPartitionRowIndex(value)
            require(sandboxAddedDataRowIndex in 0..Int.MAX_VALUE.toLong())
            -(sandboxAddedDataRowIndex.toInt() + 1)
        } else {
            // Example: -2 is stored as 0 and 5 as 7, so negative stored values only ever come from
            // the 8388607 branch.
            require(value in -2L..Int.MAX_VALUE.toLong() - 2)
            value.toInt() + 2
        }
    }

    override fun set(index: Long, value: Long) {
        realList[index] = getRealValue(value)
    }

    override fun get(index: Long): Long {
        val value = realList[index].toLong()
        // Example: a stored -1 gives partition row index 0 in partition position 8388607.
        return if (value < 0) {
            RowIndexUtil.getRowIndex(8388607, -value - 1)
        } else {
            value - 2
        }
    }

    override val count: Long
        get() = realList.count

    @Throws(IOException::class)
    override fun flush() {
        (realList as? Flushable)?.flush()
    }
}
