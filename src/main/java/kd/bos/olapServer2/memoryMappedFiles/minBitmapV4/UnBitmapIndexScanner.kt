/*
 * Answers emptiness questions roughly, in blocks of 256 indices, by reading a bit list in which
 * each bit marks whether a block holds any value. Bits are read a whole 64-bit word at a time
 * through the list's getLong. Both count queries go through getCountCore. The empty count searches
 * for the next set bit, and the valid count searches for the next clear bit. The answer is the
 * distance from index to the start of the first block where that bit is found, capped at the
 * requested count.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.common.nextClearBit
import kd.bos.olapServer2.common.nextSetBit
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * 无bitmap索引时用的索引扫描器。
 *
 * 每个bit标记一段256个索引中是否有值，按64个bit一组存储。
 */
class UnBitmapIndexScanner(
        longCountMetadata: IListMetadata,
        res: IDynamicByteBufferResource) : IIndexScanner {
    private val list = MutableListUnBitmapSegmentInfo(longCountMetadata, res)

    override fun isEmptyValue(index: Long): Boolean {
        // The block number is index shr 8, so indices 0 to 255 share one bit.
        return !list[index shr 8]
    }

    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        // The final argument is the word value that holds no set bit at all, which lets whole
        // words be skipped.
        return getCountCore(index, maxEmptyCount, Long::nextSetBit, 0L)
    }

    override fun getNextValidCount(index: Long, minValidCount: Long): Long {
        // A word of all ones holds no clear bit, so -1 is the word value skipped here.
        return getCountCore(index, minValidCount, Long::nextClearBit, -1L)
    }

    /**
     * 这里的扫描都是粗略的，只按256一段计数。够用就好。
     * @param scanLong 扫描寻找需要的bit值起始位置，返回-1标识没有找到。
     *
     * 核心想法：
     * 离得很远的话，直接按64位一组逐个遍历，寻找第一个不是两边都是bit的64组。
     *      在两个64位组胡遍历完后，再把目标组看完。
     *      非目标组按64位计算，遍历时可以直接整64位判断bit值。
     * 如果在一个长组里，则把目标组看完就差不多。
     */
    private fun getCountCore(index: Long, scanCount: Long, scanLong: Long.(Int) -> Int, bothBit: Long): Long {
        require(index >= 0 && index + scanCount >= 0) //scanCount应该是个正整数，并且至少这个范围要是不溢出的。
        // Example: index 1000 with scanCount 2000 spans blocks 3 to 11, both in word 0, so
        // startBitIndex is 3 and endBitIndex is 11.
        val startSegmentIndex = index shr 8
        val endSegmentIndex = (index + scanCount) shr 8
        val startLongIndex = startSegmentIndex shr 6
        val endLongIndex = endSegmentIndex shr 6
        val startBitIndex = (startSegmentIndex and 0b111111).toInt()
        val endBitIndex = (endSegmentIndex and 0b111111).toInt()

        if (startLongIndex == endLongIndex) {
            val nextSetBit = scanLong(list.getLong(startLongIndex), startBitIndex)
            return if (nextSetBit != -1 && nextSetBit <= endBitIndex)
                // Continuing the example, if the bit is found at 5, then (5-3)*256 - 232 = 280 and
                // 1000 + 280 = 1280, the start of block 5. When the bit is found in the start
                // block itself, the result is clamped to 0.
                maxOf(0L, ((nextSetBit - startBitIndex).toLong() shl 8) - (index and 0xFF))
            else
                scanCount
        } else {
            val sNextSetBit = scanLong(list.getLong(startLongIndex), startBitIndex)
            if (sNextSetBit != -1)
                return maxOf(0L, ((sNextSetBit - startBitIndex).toLong() shl 8) - (index and 0xFF))
            else { //不在第一组。
                // Counts the bits from startBitIndex to the end of the first word, so later
                // offsets are measured from the start block.
                var bitCount = 64 - startBitIndex.toLong()
                for (i in startLongIndex + 1 until endLongIndex) {
                    val v = list.getLong(i)
                    // Only a word that differs from bothBit can contain the wanted bit, so any
                    // other word is skipped with a single comparison.
                    if (v != bothBit) {
                        bitCount += scanLong(v, 0)
                        return maxOf(0L, (bitCount shl 8) - (index and 0xFF))
                    } else
                        bitCount += 64
                }
                //不在任意一个非目标组。
                val eNextSetBit = scanLong(list.getLong(endLongIndex), 0)
                if (eNextSetBit != -1 && eNextSetBit <= endBitIndex) //在最后一组。
                    return maxOf(0L, ((bitCount + eNextSetBit) shl 8) - (index and 0xFF))
            }
        }

        // Reached when the wanted bit is absent up to the end block, so the whole requested count
        // is returned.
        return scanCount
    }
}
