/*
 * A query bitmap with no set bits: every word reads as zero, afterValueIsZero is always true, and
 * close has nothing to release.
 */
package kd.bos.olapServer2.query

import java.io.Closeable

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.storages.pools.NotSupportPool

@NotSupportPool
object EmptyQueryBitmap : IQueryBitmap, Closeable {
    override fun get(index: Long): Long {
        return 0
    }

    override val indexScanner: IIndexScanner
        get() = EmptyIndexScanner

    override fun afterValueIsZero(start: Long): Boolean {
        return true
    }

    override fun close() {
    }

    object EmptyIndexScanner : IIndexScanner {
        /**
         * No position is ever valid, so no valid run follows any index.
         */
        override fun getNextValidCount(index: Long, minValidCount: Long): Long {
            return 0;
        }

        /**
         * Returns the full allowed span, because every position is empty.
         */
        override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
            return maxEmptyCount;
        }

        override fun isEmptyValue(index: Long): Boolean {
            return true
        }
    }
}
