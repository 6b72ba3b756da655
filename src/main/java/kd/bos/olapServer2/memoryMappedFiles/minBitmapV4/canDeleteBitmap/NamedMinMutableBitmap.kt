/*
 * Collects set bits for one 16384-row segment in a 256-long array and hands it to the wrapped
 * bitmap's update, along with a BitSet naming the longs that were touched. The hand-off happens
 * when a row from a later segment arrives or when flush is called. Rows must be set in strictly
 * increasing order, so each long is marked in the BitSet at most once per segment.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap

import java.io.Flushable
import java.util.BitSet

import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.IMinMutableBitmap

/**
 * Bitmap的写入采用了只增不减的原则，所以使用固定的大小的数组。
 */

class NamedMinMutableBitmap(
    private val realBitmap: IMinMutableBitmap
) : Flushable {
    private var lastSetIndex :Long = -1
    private var lastLongIndex: Int = -1
    private var nextZipIndex: Long = -1
    private val bitSet = BitSet()
    private val longArray = LongArray(256)

    fun set(rowIndex:Long){
        require(rowIndex > lastSetIndex)
        if (nextZipIndex == -1L) {
            nextZipIndex = nextSegmentRowIndex(rowIndex)
        }
        if (rowIndex >= nextZipIndex) {
            // Long index of the segment being handed off, taken from the previous row: row 16500
            // gives (16500 ushr 14) shl 8 = 256.
            val index = (lastSetIndex ushr 14) shl 8
            realBitmap.update(index,longArray,bitSet)
            bitSet.clear()
            longArray.fill(0)
            lastLongIndex = -1
            nextZipIndex = nextSegmentRowIndex(rowIndex)
        }

        val innerIndex = (rowIndex and 0x3FFFL).toIntNoNegative()
        val longIndex = innerIndex ushr 6

        if (longIndex != lastLongIndex) {
            bitSet.set(longIndex)
            lastLongIndex = longIndex
        }

        longArray[longIndex] = longArray[longIndex].setTrue(innerIndex.and(0x3F))
        lastSetIndex = rowIndex
    }

    /**
     * Start of the following segment, e.g. 20000 gives 16384 + 16384 = 32768.
     */
    private fun nextSegmentRowIndex(rowIndex: Long) = (rowIndex and 0x7FFFFFFFFFFFC000L) + 0x4000

    override fun flush() {
        if (lastLongIndex != -1 && !bitSet.isEmpty){
            val index = (lastSetIndex ushr 14) shl 8
            realBitmap.update(index,longArray,bitSet)
        }
    }
}
