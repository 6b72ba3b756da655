/*
 * Presents a bitmap stored as 64-bit words as a list of booleans, with a write cache of one word.
 * Reads and writes find the word by rowIndex shr 6 and the bit by the low six bits. A changed word
 * is held in waitUpdateIndex and waitUpdateBitmap. It is written back to the underlying bitmap
 * only when a different word is modified, or on flush or close. getBitmap checks the cache first,
 * so reads see pending changes. flush or close must run before the bitmap is read elsewhere, or
 * the last modified word is never written.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import java.io.Closeable

import kd.bos.olapServer2.collections.IMutableListBoolean
import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue

class MutableListBoolean<T>(
    private val bitmap: T
) : IMutableListBoolean
where T : IMutableBitmap {

    // A value of -1 means no word is pending; any index of 0 or more names the word whose new
    // value sits in waitUpdateBitmap.
    private var waitUpdateIndex = -1L
    private var waitUpdateBitmap: Long = 0L

    private fun getBitmap(index: Long): Long {
        return if (index == waitUpdateIndex) {
            waitUpdateBitmap
        } else {
            bitmap.get(index)
        }
    }

    private fun setBitmap(index: Long, bitmap: Long) {
        // Moving to another word writes the pending one back first, so at most one modified word
        // is ever unwritten.
        if (index != waitUpdateIndex) {
            flushWaitUpdateBitmap()
            waitUpdateIndex = index
        }
        waitUpdateBitmap = bitmap
    }

    private fun flushWaitUpdateBitmap() {
        if (waitUpdateIndex >= 0) {
            this.bitmap.set(waitUpdateIndex, waitUpdateBitmap)
            waitUpdateIndex = -1
            waitUpdateBitmap = 0L
        }
    }

    override fun set(rowIndex: Long, value: Boolean) {

        if (value) {
            setTrue(rowIndex)
        } else {
            setFalse(rowIndex);
        }
    }

    private fun setTrue(rowIndex: Long) {
        // Example: rowIndex 130 gives word 130 shr 6 = 2, and bit 130 and 63 = 2 inside it.
        val curLongIndex = rowIndex shr (6)
        val curLong = getBitmap(curLongIndex)

        val bitCount = (rowIndex and (LONG_BIT_COUNT - 1).toLong()).toInt()

        // An all-ones word or a bit that is already set needs no change, so nothing is cached and
        // no write-back is queued.
        if (curLong == -1L || getBit(curLong, bitCount)) {
            return
        }

        val modifiedLong = curLong.setTrue(bitCount)
        setBitmap(curLongIndex, modifiedLong)
    }

    private fun setFalse(rowIndex: Long) {
        val curLongIndex = rowIndex shr (6)
        val curLong = getBitmap(curLongIndex)

        // A zero word has no set bits, so clearing any bit in it changes nothing.
        if (curLong == 0L) {
            return
        }

        val bitCount = (rowIndex and (LONG_BIT_COUNT - 1).toLong()).toInt()
        if (!getBit(curLong, bitCount)) {
            return
        }
        val modifiedLong = curLong.setFalse(bitCount)
        setBitmap(curLongIndex, modifiedLong)
    }

    override fun get(index: Long): Boolean {
        val curLongIndex = index shr 6
        val curLong = getBitmap(curLongIndex)
        val bitCount = (index and (LONG_BIT_COUNT - 1).toLong()).toInt()

        return getBit(curLong, bitCount)
    }

    override fun flush() {
        // The pending word is written before the underlying flush, so that flush includes it.
        flushWaitUpdateBitmap()
        bitmap.flush()
    }

    override fun close() {
        flushWaitUpdateBitmap()
        (bitmap as? Closeable)?.close()
    }

    companion object {
        const val LONG_BIT_COUNT = Long.SIZE_BITS
    }
}
