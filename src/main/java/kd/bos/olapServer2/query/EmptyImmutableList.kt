/*
 * A list with no elements: its count is zero, and reading any index throws an index-out-of-bounds
 * error built by Res with bounds 0 and count.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.storages.pools.NotSupportPool
import kd.bos.olapServer2.tools.Res

@NotSupportPool
internal class EmptyImmutableList<E> : IImmutableList<E> {
    override fun get(index: Long): E {
        throw Res.getIndexOutOfBoundsException(Res.minBitmapIndexException_1, 0, this.count)
    }

    override val count: Long
        get() = 0

    companion object {
        /**
         * One shared instance typed for Any, usable everywhere because the class holds no state.
         */
        val default = EmptyImmutableList<Any>();
    }
}
