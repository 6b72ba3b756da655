/*
 * A single stateless object standing for an entry list with no entries: count is zero, so reading
 * a hash code or next link always throws an index-out-of-bounds error.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableListHashMapEntry
import kd.bos.olapServer2.storages.pools.NotSupportPool
import kd.bos.olapServer2.tools.Res

@NotSupportPool
object EmptyImmutableListHashMapEntry : IImmutableListHashMapEntry {
    override fun getEntryHashcode(index: Long): Long {
        throw Res.getIndexOutOfBoundsException(Res.minBitmapIndexException_1, 0, this.count)
    }

    override fun getEntryNext(index: Long): Long {
        throw Res.getIndexOutOfBoundsException(Res.minBitmapIndexException_1, 0, this.count)
    }

    override val count: Long
        get() = 0
}
