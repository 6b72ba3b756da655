/*
 * Simple member collection backed by a concurrent string set from extension storage; it turns the
 * set's long indexes and counts into Int values.
 */
package kd.bos.olapServer2.metadata.extend

import java.io.Flushable

import kd.bos.olapServer2.collections.getOrAdd
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.storages.CubeExtendMetadataStorage

internal class SimpleMemberCollection(private val mutableSet: CubeExtendMetadataStorage.ConcurrentMutableSetString) : ISimpleMemberCollection {

    override fun indexToName(index: Int): String {
        return mutableSet.getKey(index.toLong())
    }

    override fun nameToIndex(name : String) = mutableSet.getKeyIndex(name).toInt()

    override fun getOrAdd(name: String): Int {
        val result = mutableSet.getOrAdd(name).toInt()
        (mutableSet as? Flushable)?.flush()
        return result
    }

    override val count: Int
        get() = mutableSet.count.toIntNoNegative()

    override val removeCount: Int
        get() = mutableSet.removeCount.toIntNoNegative()
}
