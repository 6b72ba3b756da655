/*
 * Hash map from keys to dense insertion positions, where entries and keys are parallel lists that
 * share each position. getOrAdd and add go through the base map with AddEntryFunction, which
 * appends to both lists. buildDictionary instead rebuilds the hash entries for keys already
 * stored, using AddEntryOnlyFunction. equalsKey uses the keys list's own comparison when it offers
 * one, and falls back to the comparer otherwise.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.tools.Res

open class MutableIndexMap<TKey : Any>(buckets : IMutableArrayLong,
                               private val entries : IMutableListHashMapEntry<HashMapEntry>,
                               private val keys : IMutableList<TKey>,
                               comparer: IEqualityComparer<in TKey>)
    : AbstractMutableMap<TKey, HashMapEntry>(buckets, entries, comparer), IMutableIndexMap<TKey> {

    private val _addEntryFunction = AddEntryFunction(entries, keys)

    /**
     * This is non-null only when the keys list can test a position in place, which lets equalsKey
     * avoid reading keys[index].
     */
    private val keysEx = keys as? IListEqualEx<TKey>

    private val _addEntryOnlyFunction = AddEntryOnlyFunction<TKey>(entries)

    override fun getOrAdd(key: TKey, strategy: IGetOrAddStrategy?) : Long {
        return getOrAdd(key, _addEntryFunction, strategy)
    }

    override fun add(key: TKey) : Long {
        return add(key, _addEntryFunction)
    }

    override fun equalsKey(index: Long, key: TKey): Boolean {
        return if(keysEx != null) {
            keysEx.isValueAtIndex(index, key)
        } else
            comparer.equals(keys[index], key)
    }

    override fun getKey(index: Long): TKey {
        return keys[index]
    }

    //复用同一个缓存的HashMapEntry，同时追加entry和key
    private class AddEntryFunction<TKey>(private val entries : IMutableListHashMapEntry<HashMapEntry>, private val keys : IMutableList<TKey>) : IAddEntryFunction<TKey> {
        /**
         * A single entry object is filled in and passed on every append. Anything that kept a
         * reference to it would see later overwrites.
         */
        private val _cachedEntry = HashMapEntry()

        override fun invoke(key: TKey, hashcode : Long, next : Long): Long {
            _cachedEntry.hashCode = hashcode
            _cachedEntry.next = next
            val i1 = entries.add(_cachedEntry)
            // Both lists must grow in step, so the new entry and its key end up at the same
            // position.
            require(i1 == keys.add(key))
            return i1
        }
    }

    //只追加entry，key已存在于keys中
    private class AddEntryOnlyFunction<TKey>(private val entries : IMutableListHashMapEntry<HashMapEntry>) : IAddEntryFunction<TKey> {
        private val _cachedEntry = HashMapEntry()

        override fun invoke(key: TKey, hashcode : Long, next : Long): Long {
            _cachedEntry.hashCode = hashcode
            _cachedEntry.next = next
            return entries.add(_cachedEntry)
        }
    }

    override fun flush() {
        super.flush()
        (keys as? Flushable)?.flush()
    }

    fun buildDictionary() {
        // Only allowed while the entry list is empty, that is, when keys exist but no hash entries
        // do.
        require(entries.count == 0L)
        // Sizes the buckets for every key before reinserting them.
        resize(keys.count)
        for(i in 0 until keys.count) {
            val index = getOrAdd(keys[i], _addEntryOnlyFunction)
            // Each key must come back as newly added (negative). A non-negative result means key i
            // repeats an earlier key, and the error names the key and its position.
            if(index >= 0) throw IllegalArgumentException(Res.format(Res.mutableIndexMap_1, keys[i], i).toString())
        }
    }
}
