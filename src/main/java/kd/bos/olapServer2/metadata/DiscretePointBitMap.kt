/*
 * Mutable integer set backed by a RoaringBitmap, with each operation forwarded straight to the
 * bitmap; runOptimize passes on the bitmap's own result.
 */
package kd.bos.olapServer2.metadata

import org.roaringbitmap.RoaringBitmap

internal class DiscretePointBitMap : IMutableNumberSet {
    private val bitMap = RoaringBitmap()

    override fun add(index: Int) {
        bitMap.add(index)
    }

    override fun remove(index: Int) {
        bitMap.remove(index)
    }

    override fun runOptimize(): Boolean = bitMap.runOptimize()

    override fun test(value: Int): Boolean = bitMap.contains(value)

    override fun iterator(): Iterator<Int> = bitMap.iterator()
}
