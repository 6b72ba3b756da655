/*
 * Joins an index map, which turns a key into a position, with a value list read at that same
 * position. The init check keeps both the same length, so every map position has a value.
 * Iteration walks positions 0 until count and yields entries that read lazily.
 */
package kd.bos.olapServer2.collections

open class ImmutableDictionary<out TMap: IImmutableIndexMap<TKey>, out TList: IImmutableList<TElement>, TKey, TElement>(
        protected val indexMap: TMap,
        protected val valueList: TList) : IImmutableDictionaryEx<TKey, TElement> {

    init {
        require(indexMap.count == valueList.count) { "indexMap.count(${indexMap.count}) != valueList.count(${valueList.count}))" }
    }

    override val count: Long
        get() = indexMap.count

    override fun tryGetValue(key: TKey): TElement? {
        val index = indexMap.getKeyIndex(key)
        // A negative position means the key is absent, so a missing key and a stored null both
        // give null.
        return if (index < 0) null else valueList[index]
    }

    override fun iterator(): Iterator<Map.Entry<TKey, TElement>> = EntryIterator()

    private inner class EntryIterator : Iterator<Map.Entry<TKey, TElement>> {
        private var _index: Long = 0

        override fun hasNext(): Boolean = _index < count

        override fun next(): Map.Entry<TKey, TElement> = SimpleEntry(_index++)
    }

    /**
     * Each entry keeps only its position and reads its key and value from the map and list on
     * access.
     */
    private inner class SimpleEntry(private val index: Long) : Map.Entry<TKey, TElement> {

        override val key: TKey
            get() = indexMap.getKey(index)

        override val value: TElement
            get() = valueList[index]
    }

}
