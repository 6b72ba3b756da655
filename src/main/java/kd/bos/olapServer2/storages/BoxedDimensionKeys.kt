/*
 * Shows a dimension key held in an index map as an IDimensionKeys by looking it up with the
 * current index. Count, get, array, equality, hash and text all go to that key. Changing index
 * points the same object at another row and clears cachedKey.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IImmutableIndexMap
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/** 按索引从映射中取得真实键的维度键 */
class BoxedDimensionKeys(private val map: IImmutableIndexMap<IDimensionKeys>) : IDimensionKeys {
    private var cachedKey: IDimensionKeys? = null
    private val realKey: IDimensionKeys
        get() {
            var result = cachedKey
            if (result == null) {
                // An index still at -1 fails here with IllegalArgumentException.
                require(index >= 0)
                result = map.getKey(index)
            }
            return result
        }

    override val count: Int
        get() = realKey.count

    override fun get(dimensionIndex: Int): Int {
        return realKey.get(dimensionIndex)
    }

    override val array: IntArray
        get() = realKey.array

    override fun equals(other: Any?): Boolean {
        // The resolved key is compared with other, not this wrapper.
        return realKey == other
    }

    override fun hashCode(): Int {
        return realKey.hashCode()
    }

    override fun toString(): String {
        return realKey.toString()
    }

    var index: Long = -1
        set(value) {
            field = value
            cachedKey = null
        }

}
