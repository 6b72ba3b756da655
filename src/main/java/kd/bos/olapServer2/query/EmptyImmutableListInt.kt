/*
 * A list of Int with no elements: count is zero, and any get throws an index-out-of-bounds error.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.storages.pools.NotSupportPool
import kd.bos.olapServer2.tools.Res

@NotSupportPool
internal class EmptyImmutableListInt : IImmutableListInt {
    override fun get(index: Long): Int {
        throw Res.getIndexOutOfBoundsException(Res.minBitmapIndexException_1, 0, this.count)
    }

    override val count: Long
        get() = 0
    
    companion object {
        /**
         * One shared instance; the class holds no state.
         */
        val default = EmptyImmutableListInt();
    }
}
