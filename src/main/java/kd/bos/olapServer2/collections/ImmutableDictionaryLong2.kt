/*
 * Lookup returns the undefined marker instead of null for absent keys, so a stored null value
 * stays distinguishable.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.undefined

class ImmutableDictionaryLong2(indexMap : IImmutableIndexMapLong, valueList : IImmutableList<Any?>)
    : ImmutableDictionaryLong<IImmutableIndexMapLong, IImmutableList<Any?>, Any?>(indexMap, valueList) {

    override fun tryGetValue(key: Long): Any? {
        val index = indexMap.getKeyIndex(key)
        return if (index < 0) undefined else valueList[index]
    }
}
