package kd.bos.olapServer2.collections

/**
 * A set of primitive ints without boxing: open addressing with linear probing over a power-of-two
 * table, grown at a load factor of 1/2. Iteration follows the table, not the insertion order.
 */
class IntHashSet(initialCapacity: Int = 16) : Iterable<Int> {
    private var _keys: IntArray
    private var _used: BooleanArray
    private var _mask: Int
    private var _size = 0

    init {
        require(initialCapacity >= 0)
        val capacity = tableSizeFor(initialCapacity)
        _keys = IntArray(capacity)
        _used = BooleanArray(capacity)
        _mask = capacity - 1
    }

    val size: Int
        get() = _size

    private fun slotOf(value: Int): Int {
        val h = value * -0x61c88647
        return (h xor (h ushr 16)) and _mask
    }

    /**
     * The slot that holds value, or -(free slot + 1) when value is absent.
     */
    private fun find(value: Int): Int {
        var i = slotOf(value)
        while (_used[i]) {
            if (_keys[i] == value) return i
            i = (i + 1) and _mask
        }
        return -(i + 1)
    }

    operator fun contains(value: Int): Boolean = find(value) >= 0

    /**
     * Returns false when value was already present.
     */
    fun add(value: Int): Boolean {
        val slot = find(value)
        if (slot >= 0) return false
        val i = -slot - 1
        _keys[i] = value
        _used[i] = true
        if (++_size * 2 > _keys.size) rehash(_keys.size * 2)
        return true
    }

    fun addRange(vararg values: Int) {
        for (value in values) add(value)
    }

    fun addAll(values: Iterable<Int>) {
        for (value in values) add(value)
    }

    /**
     * Returns false when value was not present. The entries after the freed slot are shifted back,
     * so no probe chain is broken.
     */
    fun remove(value: Int): Boolean {
        var hole = find(value)
        if (hole < 0) return false
        var i = (hole + 1) and _mask
        while (_used[i]) {
            val home = slotOf(_keys[i])
            // The entry at i may move into the hole only when its home slot does not lie in the
            // cyclic range (hole, i].
            val canMove = if (hole <= i) (home <= hole || home > i) else (home <= hole && home > i)
            if (canMove) {
                _keys[hole] = _keys[i]
                hole = i
            }
            i = (i + 1) and _mask
        }
        _used[hole] = false
        _size--
        return true
    }

    /**
     * A new set that holds the values of both sets.
     */
    fun union(other: IntHashSet): IntHashSet {
        val result = IntHashSet(_size + other._size)
        result.addAll(this)
        result.addAll(other)
        return result
    }

    fun toArray(): IntArray {
        val result = IntArray(_size)
        var j = 0
        for (i in _keys.indices) {
            if (_used[i]) result[j++] = _keys[i]
        }
        return result
    }

    private fun rehash(newCapacity: Int) {
        val oldKeys = _keys
        val oldUsed = _used
        _keys = IntArray(newCapacity)
        _used = BooleanArray(newCapacity)
        _mask = newCapacity - 1
        for (i in oldKeys.indices) {
            if (oldUsed[i]) {
                val slot = -find(oldKeys[i]) - 1
                _keys[slot] = oldKeys[i]
                _used[slot] = true
            }
        }
    }

    override fun iterator(): IntIterator = object : IntIterator() {
        private var _index = nextUsed(0)

        private fun nextUsed(start: Int): Int {
            var i = start
            while (i < _keys.size && !_used[i]) i++
            return i
        }

        override fun hasNext(): Boolean = _index < _keys.size

        override fun nextInt(): Int {
            if (_index >= _keys.size) throw NoSuchElementException()
            val value = _keys[_index]
            _index = nextUsed(_index + 1)
            return value
        }
    }

    override fun toString(): String = joinToString(",", "[", "]")

    companion object {
        /**
         * A power of two of at least twice capacity, so the table starts under the load limit.
         */
        internal fun tableSizeFor(capacity: Int): Int {
            var n = 4
            while (n < capacity * 2L && n < (1 shl 30)) n = n shl 1
            return n
        }
    }
}
