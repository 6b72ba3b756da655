package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.VirtualQueryBitmap
import kd.bos.olapServer2.storages.pools.NotSupportPool

/**
 * The row-valid bitmap of a cube where every row is valid: every word has all 64 bits set.
 */
@NotSupportPool
object AllValidQueryBitmap : IQueryBitmap {
    override fun get(index: Long): Long {
        return -1L
    }

    override val indexScanner: IIndexScanner
        get() = VirtualQueryBitmap.AlwaysValidIndexScanner

    override fun afterValueIsZero(start: Long): Boolean {
        return false
    }
}
