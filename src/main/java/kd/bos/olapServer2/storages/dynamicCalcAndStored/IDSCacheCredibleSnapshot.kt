/*
 * Splits base partitions into those that may read their DS cache partition, held as (base, cache)
 * id pairs, and those that may not, held as base ids. It also provides helpers that flatten pairs
 * and partition items into int id arrays.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.metadata.partitions.IPartitionItem

interface IDSCacheCredibleSnapshot {
    val crediblePartitionPairs: List<BaseCachePartitionPair>
    val notCrediblePartitions: IntArray
}

/**
 * Ids are interleaved: pairs (3,7) and (4,8) give [3, 7, 4, 8].
 */
fun List<BaseCachePartitionPair>.flatToIdArray(): IntArray {
    val result = IntArray(size * 2)
    var j = 0
    for (pair in this) {
        result[j++] = pair.base
        result[j++] = pair.cache
    }
    return result
}

fun List<IPartitionItem>.toIdArray(): IntArray {
    val size = size
    val ids = IntArray(size)
    for (i in 0 until size) {
        ids[i] = this[i].id
    }
    return ids
}
