/*
 * Exposes a fixed array of XDimensionFilter through the read-only collection interface, passing
 * indexing, count and iteration straight to the array.
 */
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.tools.JsonHelper

class XDimensionFilterCollection(private val _items:Array<XDimensionFilter>): IImmutableCollection<XDimensionFilter>{
    override fun get(index: Int): XDimensionFilter {
        // An index outside 0 until count raises the array's out-of-bounds exception.
        return _items.get(index)
    }

    override val count: Int
        get() = _items.size

    override fun iterator(): Iterator<XDimensionFilter> {
        return _items.iterator()
    }

    override fun toString(): String {
        // Serializes the whole array through the shared JsonHelper mapper.
        return JsonHelper.mapper.writeValueAsString(_items)
    }
}
