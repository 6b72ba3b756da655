/*
 * Hash set of long keys whose entries live in a MutableListSharedLongEntry, with bucket heads in a
 * long array. New keys go through one add function that builds an entry from key, hashcode and
 * next link and appends it to the entry list, returning the index the list reports. Lookup and
 * chaining come from AbstractMutableMapLong.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.AbstractMutableMapLong
import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IAddEntryFunctionLong
import kd.bos.olapServer2.collections.IGetOrAddStrategy
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableIndexMapLong

class MutableSetLong(
    bucket: IMutableArrayLong,
    private val entryList: MutableListSharedLongEntry
) :
    AbstractMutableMapLong<HashMapEntry>(bucket, entryList), IMutableIndexMapLong {
    /**
     * getOrAdd, add and getOrPut all use this function, so every insertion path builds entries the
     * same way.
     */
    private val _addEntryFunction: IAddEntryFunctionLong = object : IAddEntryFunctionLong {
        override operator fun invoke(key: Long, hashcode: Long, next: Long): Long {
            return entryList.add(entryList.createEntry(key, hashcode, next))
        }
    }

    override fun getOrAdd(key: Long, strategy: IGetOrAddStrategy?): Long {
        return getOrAdd(key, _addEntryFunction, strategy)
    }

    override fun add(key: Long): Long {
        return super.add(key, _addEntryFunction)
    }


    override fun getKey(index: Long): Long {
        return entryList.getValue(index)
    }

    fun getOrPut(key: Long): Boolean {
        // Returns true when getOrAdd yields a non-negative index.
        return getOrAdd(key, _addEntryFunction) >= 0
    }

    fun contains(key: Long): Boolean {
        return getKeyIndex(key) >= 0
    }
}
