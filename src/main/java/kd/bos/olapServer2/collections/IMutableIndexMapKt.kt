/*
 * Strategy-free getOrAdd shorthands for both index map kinds, passing null as the strategy.
 */
@file:JvmName("IMutableIndexMapKt")

package kd.bos.olapServer2.collections

fun <TKey> IMutableIndexMap<TKey>.getOrAdd(key: TKey): Long {
    return getOrAdd(key, null)
}

fun IMutableIndexMapLong.getOrAdd(key: Long): Long {
    return getOrAdd(key, null)
}
