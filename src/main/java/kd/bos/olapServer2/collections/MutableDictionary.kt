/*
 * Pairs an index map from keys to slots with a settable value list, so that the value for a key
 * sits at that key's slot in the list. addOrUpdate lets the map decide whether the key is existing
 * or new. It then writes or appends the value and notifies the optional observer. flush forwards
 * to whichever of the two parts are Flushable.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

open class MutableDictionary<TMap : IMutableIndexMap<TKey>, TList : IMutableCanSetList<TElement>, TKey, TElement>
    (indexMap: TMap, valueList: TList) :
    ImmutableDictionary<TMap,TList, TKey,TElement>(indexMap, valueList),
    IMutableDictionary<TKey, TElement>,
    Flushable {

    override fun addOrUpdate(key: TKey, value: TElement,
                             strategy: IAddOrUpdateStrategy<TElement>?,
                             dataObserver: IMutableDictionaryObserver<TKey, TElement>?
    ): Long {
        // The result is read three ways: zero or more is an existing slot, Long.MIN_VALUE means
        // nothing was added, and any other value is -(slot+1) for a new key; for example, -3 means
        // new slot 2.
        val index = indexMap.getOrAdd(key, strategy)
        val newValue: TElement
        if (index >= 0) {
            newValue = if(strategy != null)
                strategy.modifiedValue(index, valueList[index], value)
            else value
            // beforeUpdate runs while the old value is still stored at that slot.
            dataObserver?.beforeUpdate(index)
            valueList[index] = newValue
            dataObserver?.onUpdated(index, key, newValue)
        } else if (index != Long.MIN_VALUE) {
            newValue = if(strategy != null)  strategy.addedValue(-index - 1, value) else value
            val addIndex = valueList.add(newValue)
            dataObserver?.onAdded(addIndex, key, newValue)
            // The list must append at exactly the slot the map reserved, or keys and values would
            // drift apart.
            require(addIndex == -index - 1)
        }
        // The encoded index is returned unchanged, so callers can tell new keys from existing
        // ones.
        return index
    }

    override fun flush() {
        (indexMap as? Flushable)?.flush()
        (valueList as? Flushable)?.flush()
    }
}
