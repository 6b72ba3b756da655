/*
 * Presents a VirtualImmutableListLong as a read-only query bitmap whose 64-bit words are read
 * straight from that list. The supplied scanner tells callers which index ranges can be skipped as
 * empty. afterValueIsZero uses it to jump over an empty stretch and then checks each remaining
 * word for a nonzero value.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.VirtualImmutableListLong

class VirtualQueryBitmap(
        private val proxy: VirtualImmutableListLong,
        private val scanner: IIndexScanner) : IQueryBitmap, IImmutableBitmap {
    /**
     * 构造一个引用原数组的位图。对原数组的修改会影响到劫持的位图，慎重使用！
     */
    constructor(dataList: IImmutableListInt, numberSetFilter: INumberSetFilter, scanner: IIndexScanner = AlwaysValidIndexScanner) :
            this(VirtualImmutableListLong(dataList, numberSetFilter), scanner)

    override fun get(index: Long): Long {
        return proxy[index]
    }

    override val indexScanner: IIndexScanner
        get() = scanner

    override fun afterValueIsZero(start: Long): Boolean {
        // Skips the empty run the scanner reports from start, capped at the total count, then
        // checks every word after it; with AlwaysValidIndexScanner nothing is skipped.
        for (i in start + scanner.getNextEmptyCount(start, proxy.getCount()) until proxy.getCount()) {
            if (this[i] != 0L) return false
        }
        return true
    }

    /**
     * Reports no empty ranges, so every index must be read and checked.
     */
    object AlwaysValidIndexScanner : IIndexScanner {
        override fun isEmptyValue(index: Long): Boolean {
            return false
        }

        override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
            return 0
        }

        override fun getNextValidCount(index: Long, minValidCount: Long): Long {
            return minValidCount
        }
    }
}
