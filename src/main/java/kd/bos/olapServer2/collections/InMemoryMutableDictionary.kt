package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.IEqualityComparer

/**
 * A heap dictionary whose keys are hashed and compared by the given comparer instead of by their
 * own equals and hashCode. Entries keep their insertion order.
 */
class InMemoryMutableDictionary<TKey, TValue>(initialCapacity: Int, comparer: IEqualityComparer<in TKey>) {
    constructor(comparer: IEqualityComparer<in TKey>) : this(0, comparer)

    @Suppress("UNCHECKED_CAST")
    private val comparer = comparer as IEqualityComparer<TKey>

    private val items = LinkedHashMap<Key, TValue>(maxOf(16, initialCapacity * 4 / 3 + 1))

    /**
     * Wraps a key so the map uses the comparer.
     */
    private inner class Key(val key: TKey) {
        private val hash = comparer.getHashCode(key).let { (it xor (it ushr 32)).toInt() }

        override fun hashCode(): Int = hash

        @Suppress("UNCHECKED_CAST")
        override fun equals(other: Any?): Boolean {
            return other is InMemoryMutableDictionary<*, *>.Key && comparer.equals(key, other.key as TKey)
        }
    }

    operator fun get(key: TKey): TValue? = items[Key(key)]

    fun containsKey(key: TKey): Boolean = items.containsKey(Key(key))

    /**
     * Stores value under key and returns the value it replaced, or null for a new key.
     */
    fun put(key: TKey, value: TValue): TValue? = items.put(Key(key), value)

    fun addOrUpdate(key: TKey, value: TValue) {
        items[Key(key)] = value
    }
}
