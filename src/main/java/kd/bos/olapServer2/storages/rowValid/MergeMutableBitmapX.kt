/*
 * Copies chosen words from a source bitmap into a target. It visits each word index below the word
 * count of rowCount, and overwrites the target word only where needUpdate accepts that index. The
 * target is flushed once, after the loop.
 */
package kd.bos.olapServer2.storages.rowValid

import java.util.function.LongPredicate

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.IMutableBitmap
import kd.bos.olapServer2.query.ImmutableRowValidBitmap

//根据needUpdate合并数据
class MergeMutableBitmapX(rowCount: Long, source : IImmutableBitmap, private val target : IMutableBitmap, private val needUpdate : LongPredicate)
{
    private val longCount : Long
    private val other : IImmutableBitmap
    init
    {
        require(rowCount > 0)
        longCount = rowCount.bitCountToLongCount()
        other = ImmutableRowValidBitmap(rowCount, source)
    }

    fun merge()
    {
        for (longIndex in 0 until longCount)
        {
            if (needUpdate.test(longIndex))
            {
                // This replaces the target word instead of ORing into it, so any bits that were
                // set there are lost.
                target[longIndex] = other[longIndex]
            }
        }
        this.target.flush()
    }
}
