package kd.bos.olapServer2.collections

/**
 * Holds small reuse helpers with no synchronization. ArrayCache keeps at most one array, the
 * largest released, and hands it back for any request it can satisfy. ObjectPool keeps a bounded
 * stack of released objects.
 */
object UnThreadSafeObjectPools {
    open class ArrayCache<T : Any> constructor(
        private val creator: (Int) -> T, // size => T array
        private val getSize: (T) -> Int) {
        private var _cache: T? = null

        /**
         * The cached array stays cached after it is returned, so later calls may get the same
         * instance with its old contents; a cached array that is too small is dropped and a new
         * one of exactly size is created.
         */
        fun createArray(size: Int): T {
            if (_cache != null && getSize(_cache!!) >= size) {
                return _cache!!
            }
            _cache = null
            return creator(size)
        }

        fun release(value: T) {
            // Keeps whichever of the cached and released arrays is larger.
            if (_cache == null || getSize(_cache!!) < getSize(value)) {
                _cache = value
            }
        }
    }

    inline fun <reified T> createObjectArrayCache(): ArrayCache<Array<T?>> {
        return ArrayCache({ size -> arrayOfNulls<T>(size) }) { it.size }
    }

    //region IntArraySegment
    private class SegmentIntArrayCache : ArrayCache<Array<IntArray>>(
        { size -> Array(size) { IntArray(65536) } },
        { it.size })

    /**
     * The requested size counts segments, and each segment is a new IntArray of 65536 ints.
     */
    fun createSegmentIntArrayCache(): ArrayCache<Array<IntArray>> {
        return SegmentIntArrayCache()
    }
    //endregion

    //region LongArray
    private class LongArrayCache : ArrayCache<LongArray>({ size -> LongArray(size) }, { it.size })

    fun createLongArrayCache(): ArrayCache<LongArray> {
        return LongArrayCache()
    }
    //endregion

    //region ObjectPool
    class ObjectPool<T>(
        private val capacity: Int,
        private val creator: () -> T) {
        private val _items = ArrayList<T>()

        fun create(): T {
            if (_items.size > 0) {
                // Taking the last element makes reuse last-in first-out without shifting the list.
                return _items.removeAt(_items.lastIndex)
            }
            return creator()
        }

        fun release(value: T) {
            // Objects released beyond capacity are dropped.
            if (_items.size < capacity) {
                _items.add(value)
            }
        }
    }
    //endregion
}
