/*
 * Gives the same insert-or-update behaviour as the generic dictionary, but for primitive long keys
 * over an IMutableIndexMapLong. The map's encoded result chooses between overwriting an existing
 * slot and appending at a fresh one. Observer calls and flush forwarding follow the same order as
 * in the generic dictionary.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

open class MutableDictionaryLong<TMap : IMutableIndexMapLong, TList : IMutableCanSetList<TElement>, TElement>
    (indexMap: TMap, valueList: TList)
    : ImmutableDictionaryLong<TMap,TList, TElement>(indexMap, valueList),
    IMutableDictionaryLong<TElement>,
    Flushable {

    override fun addOrUpdate(key: Long, value: TElement,
                             strategy: IAddOrUpdateStrategy<TElement>?,
                             dataObserver: IMutableDictionaryObserverLong<TElement>?
    ): Long {
        // For example, a result of 4 overwrites slot 4, while -5 appends into slot 4. With
        // Long.MIN_VALUE the strategy refused, so neither list changes.
        val index = indexMap.getOrAdd(key, strategy)
        val newValue: TElement
        if (index >= 0) {
            newValue = if(strategy != null)
                // The strategy can merge the stored value with the incoming one instead of
                // replacing it.
                strategy.modifiedValue(index, valueList[index], value)
            else value
            dataObserver?.beforeUpdate(index)
            valueList[index] = newValue
            dataObserver?.onUpdated(index, key, newValue)
        } else if (index != Long.MIN_VALUE) {
            newValue = if(strategy != null)  strategy.addedValue(-index - 1, value) else value
            val addIndex = valueList.add(newValue)
            dataObserver?.onAdded(addIndex, key, newValue)
            // This runs after the observer has been told, so a misaligned append has already been
            // reported before it fails.
            require(addIndex == -index - 1)
        }
        return index
    }

    override fun flush() {
        (indexMap as? Flushable)?.flush()
        (valueList as? Flushable)?.flush()
    }
}
