/*
 * Uses the same position-joining scheme as ImmutableDictionary, but keyed by Long through
 * IImmutableIndexMapLong. Iteration builds each LongPair eagerly from the key and value at each
 * position.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.LongPair

open class ImmutableDictionaryLong<out TMap: IImmutableIndexMapLong, out TList: IImmutableList<TElement>, TElement>(
        protected val indexMap: TMap,
        protected val valueList: TList) : IImmutableDictionaryLong<TElement> {

    init {
        require(indexMap.count == valueList.count) {"indexMap.count(${indexMap.count}) != valueList.count(${valueList.count}))"}
    }

    override val count: Long
        get() = indexMap.count

    override fun tryGetValue(key: Long): TElement? {
        val index = indexMap.getKeyIndex(key)
        // A negative position from the index map means the key is absent, which gives null.
        return if (index < 0) return null else valueList[index]
    }

    override fun iterator(): Iterator<LongPair<TElement>> = EntryIterator()

    private inner class EntryIterator : Iterator<LongPair<TElement>> {
        private var _index: Long = 0

        override fun hasNext(): Boolean = _index < count

        override fun next(): LongPair<TElement> {
            // The post-increment reads position 0 first, then 1, and so on up to count - 1.
            val index = _index++
            return LongPair(indexMap.getKey(index), valueList[index])
        }
    }
}
