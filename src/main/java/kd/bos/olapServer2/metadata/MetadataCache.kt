/*
 * A small cache for metadata objects that holds up to four entries in an immutable array and moves
 * further entries into a HashMap. The array is replaced as a whole by compare-and-set, so reads of
 * it need no lock. The map is created on demand and read or written only while holding this
 * instance's monitor. Each operation tries the array first and reaches the map only when the array
 * misses, or when it is full.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException
import java.util.AbstractMap
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference

// specialized and lightweight implementation of cache to meet the requirements of store metadata objects
// which has following characteristics compared with chm's like implementation:
// 1. thread safe but without locks for most scenarios
// 2. only store few entries, default is 4 entries
class MetadataCache {

    companion object {
        private const val MAX_LIST_SIZE = 4
        private val emptyCacheArray = arrayOf<MutableMap.MutableEntry<Any, Any?>>()
    }

    @Volatile
    private var _cacheValuesMap: MutableMap<Any, Any?>? = null
    private val _cacheValues = AtomicReference<Array<MutableMap.MutableEntry<Any, Any?>>>(emptyCacheArray)

    inline fun <reified V : Any> getOrPutCache(key: Any, defaultValue: () -> V): V {
        // If the key is already cached, putCache keeps the stored value, so a caller that lost a
        // race returns the value it computed itself.
        val value = tryGetCache(key) ?: defaultValue().also { putCache(key, it) }

        // The reified check turns a value of the wrong type stored under this key into a
        // NotSupportedException rather than a cast failure.
        return if (value is V) value else throwTypeError(key, value, V::class.java)
    }

    @PublishedApi
    internal fun <V> throwTypeError(key: Any, value: Any?, valueType: Class<*>): V {
        throw NotSupportedException("expect to get value of type $valueType, but get $key value is ${value?.javaClass ?: "null"}")
    }

    fun tryGetCache(key: Any): Any? {
        val cacheValues = _cacheValues.get()
        val entry = cacheValues.firstOrNull { it.key == key }

        // This returns null when the array misses and no map has been created yet.
        return entry?.value ?: _cacheValuesMap?.let {
            synchronized(this) {
                it[key]
            }
        }
    }

    fun putCache(key: Any, value: Any) {
        // The map is used only after four distinct keys already fill the array.
        if (!putCacheToArray(key, value)) {
            putCacheToMap(key, value)
        }
    }

    @Synchronized
    private fun putCacheToMap(key: Any, value: Any?) {
        // The field is volatile, so the unlocked null check in tryGetCache sees a map created
        // here.
        val map = _cacheValuesMap
                ?: HashMap<Any, Any?>().also { _cacheValuesMap = it }

        map[key] = value
    }

    private fun putCacheToArray(key: Any, value: Any?): Boolean {
        while (true) {
            val cacheValues = _cacheValues.get()
            val index = cacheValues.indexOfFirst { it.key == key }
            if (index >= 0) {
                // value already put to cache
                return true
            } else if (cacheValues.size >= MAX_LIST_SIZE) {
                return false
            }

            // add new entry
            val newCacheValues = cacheValues + AbstractMap.SimpleEntry(key, value)
            // If another thread swapped the array since the read, the CAS fails and the loop
            // re-reads. For example, two threads adding to a 3-entry array: one CAS wins, and the
            // other then sees 4 entries and returns false.
            if (_cacheValues.compareAndSet(cacheValues, newCacheValues))
                break
        }

        return true
    }

    /**
     * if cache is not removed, return false
     */
    fun removeCache(key: Any): Boolean {
        if (removeCacheAtArray(key)) {
            return true
        }
        else {
            synchronized(this) {
                val map = _cacheValuesMap
                // This is true only when the map existed and held the key.
                return map?.remove(key) != null
            }
        }
    }

    private fun removeCacheAtArray(key: Any): Boolean {
        while (true) {
            val cacheValues = _cacheValues.get()
            val index = cacheValues.indexOfFirst { it.key == key }
            if (index < 0) {
                // not found
                return false
            }

            // remove entry
            val newCacheValues = kotlin.Array(cacheValues.size - 1) {
                // The copy skips slot index. For example, size 4 and index 1 give old slots 0, 2
                // and 3.
                if (it < index)
                    cacheValues[it]
                else
                    cacheValues[it + 1]
            }

            if (_cacheValues.compareAndSet(cacheValues, newCacheValues))
                break
        }

        return true
    }
}
