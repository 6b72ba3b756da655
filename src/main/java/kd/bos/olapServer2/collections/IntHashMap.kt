package kd.bos.olapServer2.collections

/**
 * A map from primitive int keys to values, without boxing the keys: open addressing with linear
 * probing over a power-of-two table, grown at a load factor of 1/2.
 */
class IntHashMap<V>(initialCapacity: Int = 16) {
    private var _keys: IntArray
    private var _values: Array<Any?>
    private var _used: BooleanArray
    private var _mask: Int
    private var _size = 0

    init {
        require(initialCapacity >= 0)
        val capacity = IntHashSet.tableSizeFor(initialCapacity)
        _keys = IntArray(capacity)
        _values = arrayOfNulls(capacity)
        _used = BooleanArray(capacity)
        _mask = capacity - 1
    }

    private fun slotOf(key: Int): Int {
        val h = key * -0x61c88647
        return (h xor (h ushr 16)) and _mask
    }

    /**
     * The slot that holds key, or -(free slot + 1) when key is absent.
     */
    private fun find(key: Int): Int {
        var i = slotOf(key)
        while (_used[i]) {
            if (_keys[i] == key) return i
            i = (i + 1) and _mask
        }
        return -(i + 1)
    }

    fun containsKey(key: Int): Boolean = find(key) >= 0

    @Suppress("UNCHECKED_CAST")
    operator fun get(key: Int): V? {
        val slot = find(key)
        return if (slot >= 0) _values[slot] as V else null
    }

    /**
     * Stores value under key and returns the value it replaced, or null for a new key.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun set(key: Int, value: V): V? {
        val slot = find(key)
        if (slot >= 0) {
            val old = _values[slot] as V
            _values[slot] = value
            return old
        }
        val i = -slot - 1
        _keys[i] = key
        _values[i] = value
        _used[i] = true
        if (++_size * 2 > _keys.size) rehash(_keys.size * 2)
        return null
    }

    private fun rehash(newCapacity: Int) {
        val oldKeys = _keys
        val oldValues = _values
        val oldUsed = _used
        _keys = IntArray(newCapacity)
        _values = arrayOfNulls(newCapacity)
        _used = BooleanArray(newCapacity)
        _mask = newCapacity - 1
        for (i in oldKeys.indices) {
            if (oldUsed[i]) {
                val slot = -find(oldKeys[i]) - 1
                _keys[slot] = oldKeys[i]
                _values[slot] = oldValues[i]
                _used[slot] = true
            }
        }
    }
}
