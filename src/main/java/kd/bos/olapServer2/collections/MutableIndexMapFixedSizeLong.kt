/*
 * Maps small non-negative long keys below max to insertion positions by direct addressing instead
 * of hashing. _buckets takes a key to its position, and _entries takes a position back to its key.
 * Positions are stored as shorts and widened with a 0xffff mask, so they read back unsigned, and
 * -1 in _buckets marks a key that is absent. getOrAdd returns the position for an existing key,
 * -(position+1) for a new one, and Long.MIN_VALUE when the strategy forbids adding.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.DebugContext

class MutableIndexMapFixedSizeLong(val max : Int) : IMutableIndexMapLong {
    private var _count: Int = 0
    private val _buckets : ShortArray
    private val _entries : ShortArray

    companion object {
        private const val NULL_INDEX : Short = -1
        const val maxSize = 0xffff //65535
    }

    init {
        // max may range from 0 to 65535. Both arrays are allocated once at that size and never
        // grow.
        require(0L<=max && max <= maxSize)
        _buckets = ShortArray(max){NULL_INDEX}
        _entries = ShortArray(max){0}
    }

    override val count: Long
        get() = _count.toLong()

    override fun getKey(index: Long): Long {
        require (0L<=index && index < _count)
        return _entries[index.toInt()].toLong() and 0xffffL
    }

    private fun convertKeyToInt(key: Long) : Int {
        if(DebugContext.traceEnabled)
            // The range check runs only when tracing is on; otherwise the key is simply truncated
            // to Int.
            require (0L<=key && key < max) { "require: $key in 0L until $max"}
        return key.toInt()
    }

    override fun getKeyIndex(key: Long): Long {
        val index = convertKeyToInt(key)
        val dataIndex = _buckets[index]
        return if(dataIndex == NULL_INDEX) -1L else dataIndex.toLong() and 0xffffL
    }

    override fun getOrAdd(key: Long, strategy: IGetOrAddStrategy?): Long {
        val index = convertKeyToInt(key)
        val dataIndex = _buckets[index]
        return if (dataIndex == NULL_INDEX) {
            // The strategy can veto the insert, in which case nothing is recorded.
            if(strategy != null && !strategy.allowAdd())
                Long.MIN_VALUE
            else {
                // For the third new key, entryIndex is 2, so the method returns -3.
                val entryIndex = _count++
                require (entryIndex <= maxSize)
                _buckets[index] = entryIndex.toShort()
                _entries[entryIndex] = index.toShort()
                -(entryIndex + 1).toLong()
            }
        } else {
            dataIndex.toLong() and 0xffffL
        }
    }

    override fun add(key: Long): Long {
        val index = convertKeyToInt(key)
        // add requires the key to be absent and returns the plain position, not the negative
        // encoding.
        require(_buckets[index] == NULL_INDEX)
        val entryIndex = _count++
        require (entryIndex <= maxSize)
        _buckets[index] = entryIndex.toShort()
        _entries[entryIndex] = index.toShort()
        return entryIndex.toLong()
    }
}
