/*
 * A hash index map over a key list: buckets and entries go to AbstractImmutableMap, and this class
 * supplies key reads and key equality by position.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.IEqualityComparer

class ImmutableIndexMap<TKey>(buckets: IImmutableArrayLong,
                              entries: IImmutableListHashMapEntry,
                              private val keys: IImmutableList<TKey>,
                              comparer: IEqualityComparer<in TKey>)
    : AbstractImmutableMap<TKey>(buckets, entries, comparer), IImmutableIndexMap<TKey> {
    private val keysEx = keys as? IListEqualEx<TKey>

    override fun equalsKey(index: Long, key: TKey): Boolean = when {
        // A key list that implements IListEqualEx compares in place; any other list reads the key
        // and passes it to the comparer.
        keysEx != null -> keysEx.isValueAtIndex(index, key)
        else -> comparer.equals(keys[index], key)
    }

    override fun getKey(index: Long): TKey = keys[index]
}
