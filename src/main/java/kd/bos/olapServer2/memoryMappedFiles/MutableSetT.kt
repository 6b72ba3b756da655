/*
 * Generic hash set over an entry list that stores each key in a fixed row, with key equality
 * decided by a supplied comparer. Insertions use one add function that creates an entry from key,
 * hashcode and next link and appends it to the list. equalsKey and getKey read stored keys back
 * through the entry list's getValue. Hashing and bucket chaining come from AbstractMutableMap.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.AbstractMutableMap
import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IAddEntryFunction
import kd.bos.olapServer2.collections.IGetOrAddStrategy
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.common.IEqualityComparer

open class MutableSetT<TKey, TEntry : HashMapEntry>(
    bucket: IMutableArrayLong,
    private val entryList: AbstractMutableListEntryInRow<TKey, TEntry>,
    comparer: IEqualityComparer<in TKey>
) :
    AbstractMutableMap<TKey, TEntry>(bucket, entryList, comparer), IMutableIndexMap<TKey> {
    private val _addEntryFunction: IAddEntryFunction<TKey> = object : IAddEntryFunction<TKey> {
        override operator fun invoke(key: TKey, hashcode: Long, next: Long): Long {
            return entryList.add(entryList.createEntry(key, hashcode, next))
        }
    }

    /**
     * Compares the probe key with the key stored in entry index, passing the probe key as the
     * first argument.
     */
    override fun equalsKey(index: Long, key: TKey): Boolean {
        return comparer.equals(
            key, entryList.getValue(index)
        )
    }

    override fun getOrAdd(key: TKey, strategy: IGetOrAddStrategy?): Long {
        return getOrAdd(key, _addEntryFunction, strategy)
    }

    override fun add(key: TKey): Long {
        return super.add(key, _addEntryFunction)
    }


    override fun getKey(index: Long): TKey {
        return entryList.getValue(index)
    }

    /**
     * Returns true when getOrAdd yields a non-negative index.
     */
    fun getOrPut(key: TKey): Boolean {
        return getOrAdd(key, _addEntryFunction) >= 0
    }

    /**
     * Looks the key up without adding it.
     */
    fun contains(key: TKey): Boolean {
        return getKeyIndex(key) >= 0
    }
}
