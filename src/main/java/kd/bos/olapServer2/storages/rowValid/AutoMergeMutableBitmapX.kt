/*
 * Writes each word of a row bitmap to two places: the raw value goes to main, and the value ORed
 * with the combined others goes to target. The others are joined once, in the constructor, into a
 * single bitmap. Callers must call flush after their set calls to persist both outputs.
 */
package kd.bos.olapServer2.storages.rowValid

import java.io.Flushable

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.IMutableBitmap
import kd.bos.olapServer2.query.ImmutableOrBitmap
import kd.bos.olapServer2.query.ImmutableOrBitmap2
import kd.bos.olapServer2.query.ImmutableRowValidBitmap

class AutoMergeMutableBitmapX(rowCount: Long, private val main: IMutableBitmap, others: Array<IImmutableBitmap>, private val target: IMutableBitmap) : Flushable
{
    private val longCount = rowCount.bitCountToLongCount()
    private val other : IImmutableBitmap
    init
    {
        require(rowCount > 0 && others.isNotEmpty())
        val orBitmap = when(others.size)
        {
            1 -> others[0]
            2 -> ImmutableOrBitmap2(others[0], others[1])
            else -> ImmutableOrBitmap(others)
        }
        other = ImmutableRowValidBitmap(rowCount, orBitmap)
    }

    fun set(index : Long, value : Long)
    {
        // index counts words, not rows, so it must be below the word count derived from rowCount.
        require(index < longCount)
        main.set(index, value)
        target.set(index, value or other[index])
    }

    override fun flush()
    {
        this.main.flush()
        this.target.flush()
    }
}
