/*
 * Presents a read-only Map<String, String> over the map it is given, holding that map as is rather
 * than copying it. Reads pass through to it, but get, getValueOrNull and contains fall back to a
 * case-insensitive scan when the exact key misses, while containsKey and containsValue stay exact.
 * Mutators shaped like java.util.Map's all throw UnsupportedOperationException, and the search
 * helper is protected so subclasses can reuse the same matching.
 */
package kd.bos.olapServer2.common

import java.util.Locale
import java.util.function.BiFunction
import java.util.function.Function

@Suppress("UNUSED")
open class ImmutablePropertyBag(private val realMap: Map<String, String> = LinkedHashMap()) :
    Map<String, String> {
    override val entries: Set<Map.Entry<String, String>>
        get() = realMap.entries
    override val keys: Set<String>
        get() = realMap.keys
    override val size: Int
        get() = realMap.size
    override val values: Collection<String>
        get() = realMap.values

    override fun containsKey(key: String): Boolean {
        return realMap.containsKey(key)
    }

    override fun containsValue(value: String): Boolean {
        return realMap.containsValue(value)
    }

    override fun isEmpty(): Boolean {
        return realMap.isEmpty()
    }

    /**
     * Never returns null: an exact hit wins, then the case-insensitive search, then the empty
     * string. With {"Name" to "x"}, get("NAME") misses the exact lookup and search returns "x";
     * get("age") returns "", so a missing key looks like a stored empty value.
     */
    override operator fun get(key: String): String {
        return realMap[key]
            ?: search(key)
                ?.value
            ?: ""
    }

    /**
     * Scans entries in the map's iteration order, so when keys differ only by case the first one
     * wins, and each lookup is linear in size. Locale.ROOT keeps the folding independent of the
     * default locale, and the length test skips most entries before lowercasing them.
     */
    protected fun search(propertyName: String): Map.Entry<String, String>? {
        val key = propertyName.lowercase(Locale.ROOT)
        for (e in realMap.entries) {
            if (e.key.length == key.length && e.key.lowercase(Locale.ROOT) == key) {
                return e
            }
        }
        return null
    }

    @Suppress("UNUSED")
    fun getValueOrNull(key: String): String? {
        return realMap[key] ?: search(key)?.value
    }

    fun contains(propertyName: String): Boolean {
        return realMap.containsKey(propertyName) || search(propertyName) != null
    }

    @Suppress("UNUSED")
    val count: Int
        get() {
            return realMap.size
        }

    //region 禁用
    fun clear() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    fun compute(key: String, remappingFunction: BiFunction<in String, in String?, out String?>): String {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    fun computeIfAbsent(key: String, mappingFunction: Function<in String, out String?>): String {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    @JvmName("computeIfPresentDisabled")
    fun computeIfPresent(key: String, remappingFunction: BiFunction<in String, in String?, out String?>): String {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    @JvmName("mergeDisabled")
    fun merge(key: String, value: String, remappingFunction: BiFunction<in String?, in String, out String?>): String {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    fun put(key: String, value: String): String {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    fun putAll(from: Map<out String, String>) {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    fun putIfAbsent(key: String, value: String): String {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    @JvmName("removeDisabled")
    fun remove(key: Any): String {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    @JvmName("removeDisabledPair")
    fun remove(key: Any, value: Any): Boolean {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    fun replace(key: String, oldValue: String, newValue: String): Boolean {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    fun replace(key: String, value: String): String {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    fun replaceAll(function: BiFunction<in String, in String, out String>) {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
    //endregion
}
