package kd.bos.olapServer2.collections

import java.util.BitSet

/**
 * Maps keyed by small non-negative ints.
 */
object IntMaps {
    /**
     * Called for each present entry, in ascending index order.
     */
    fun interface OnItemAction<in T> {
        fun accept(index: Int, value: T)
    }

    /**
     * An empty map whose array starts with capacity slots.
     */
    fun <T> create(capacity: Int = 16): ArrayIntMap<T> {
        @Suppress("UNCHECKED_CAST")
        return ArrayIntMap(arrayOfNulls<Any?>(capacity) as Array<T?>, BitSet())
    }

    /**
     * Values sit in an array indexed by key; flags marks the keys present, so foreach and clear
     * touch only those. The array grows in place when a key lies past it; addOrUpdate returns the
     * map to keep using, which is always this one.
     */
    class ArrayIntMap<T>(private var items: Array<T?>, private val flags: BitSet) {
        /**
         * 存在的键数量
         */
        val count: Int
            get() = flags.cardinality()

        operator fun get(index: Int): T? {
            return if (index in items.indices) items[index] else null
        }

        fun addOrUpdate(index: Int, value: T): ArrayIntMap<T> {
            require(index >= 0)
            if (index >= items.size) {
                // Grows to at least twice the old length, e.g. with 16 slots key 40 gives 41 slots
                // and key 20 gives 32.
                items = items.copyOf(maxOf(index + 1, items.size * 2))
            }
            items[index] = value
            flags.set(index)
            return this
        }

        fun foreach(onItem: OnItemAction<T>) {
            var i = flags.nextSetBit(0)
            while (i >= 0) {
                @Suppress("UNCHECKED_CAST")
                onItem.accept(i, items[i] as T)
                i = flags.nextSetBit(i + 1)
            }
        }

        /**
         * Empties the map but keeps its array, so a pooled map can be reused.
         */
        fun clear() {
            var i = flags.nextSetBit(0)
            while (i >= 0) {
                items[i] = null
                i = flags.nextSetBit(i + 1)
            }
            flags.clear()
        }
    }
}
