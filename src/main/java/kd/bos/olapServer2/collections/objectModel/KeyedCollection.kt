/*
 * Stores values whose keys are derived by a subclass through getKey, serving them both by key and
 * by insertion position. Each add writes to a dictionary and, only when the key is new, appends to
 * a list, so both hold the same values. Key lookups read the dictionary; count, iteration and
 * index access read the list.
 */
package kd.bos.olapServer2.collections.objectModel

import kd.bos.olapServer2.collections.InMemoryMutableDictionary
import kd.bos.olapServer2.common.DefaultObjectEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.tools.Res

abstract class KeyedCollection<TKey : Any, TValue>(initialCapacity: Int = 0, comparer: IEqualityComparer<in TKey>? = null) : IImmutableKeyedCollection<TKey, TValue> {
    // items keeps insertion order for index access and counting; itemsMap serves key lookups
    private val itemsMap = InMemoryMutableDictionary<TKey, TValue>(initialCapacity, comparer ?: DefaultObjectEqualityComparer.getDefault())
    private val items = ArrayList<TValue>(initialCapacity)

    final override fun tryGet(key: TKey): TValue? {
        return itemsMap[key]
    }

    final override val count get() = items.count()

    final override operator fun iterator():Iterator<TValue> {
        return items.iterator()
    }

    final override operator fun get(key: TKey): TValue {
        // Unlike tryGet, a missing key raises an error instead of returning null.
        return itemsMap[key] ?: throw Res.getRuntimeException(Res.metadataCollectionException_3, key)
    }

    final override operator fun get(index: Int): TValue {
        return items[index]
    }

    protected abstract fun getKey(value:TValue): TKey

    fun containsKey(key: TKey): Boolean {
        return itemsMap.containsKey(key)
    }

    fun add(value: TValue) {
        // put overwrites, so a duplicate key briefly replaces the stored value; it is restored
        // before throwing, leaving both stores unchanged.
        val old = itemsMap.put(getKey(value), value)
        if(old != null) {
            itemsMap.put(getKey(value), old)
            throw Res.getRuntimeException(Res.metadataCollectionException_1, getKey(value))
        }
        items.add(value)
    }

    /**
     * Values added before a duplicate stay in the collection when add throws.
     */
    fun addAll(values: Iterable<TValue>) {
        for (v in values) {
            add(v)
        }
    }
}
