/*
 * Exposes an int list as a read-only bitmap. Word index i covers list elements i*64 to i*64+63,
 * and bit k is set when the element at i*64+k matches numberSetFilter. Bits are computed on each
 * get by batch-reading up to 64 ints into a reused buffer.
 */
package kd.bos.olapServer2.collections

import java.io.Closeable
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.tools.Res

class VirtualImmutableListLong(
    private val dataList: IImmutableListInt,
    private val numberSetFilter: INumberSetFilter) : IImmutableBitmap, Closeable {
    /**
     * Scratch buffer reused by every get call; 64 slots are enough for one word.
     */
    private val _arrayCache = IntArray(64)

    override fun get(index: Long): Long {
        val start = index shl 6
        val bitCount = dataList.count
        if (start < 0L || start >= bitCount) {
            throw Res.getIndexOutOfBoundsException(Res.commonException_2, index as Any, getCount() as Any)
        }
        // Example: with 100 elements, get(1) has start 64; 64 + 64 exceeds 100, so end is 64 + 36
        // = 100 and only 36 bits can be set.
        val end = if (start + 64 > bitCount) {
            start + bitRemCount
        } else {
            start + 64
        }
        val array = _arrayCache
        dataList.batchGet(start, end - 1, array)
        var result = 0L
        val len = (end - start).toIntNoNegative()
        for (i in 0 until len) {
            if (numberSetFilter.match(array[i])) {
                result = result or (1L shl i)
            }
        }
        return result
    }

    fun getCount(): Long {
        return dataList.count.bitCountToLongCount()
    }

    val bitCount: Long
        get() = dataList.count
    val bitRemCount: Long
        get() = dataList.count and 0x3FL

    /**
     * Closes the underlying list only when it is Closeable.
     */
    override fun close() {
        (dataList as? Closeable)?.close()
    }
}
