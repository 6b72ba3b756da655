/*
 * Read-only dictionary contract: lookup by key with a nullable result.
 */
package kd.bos.olapServer2.collections

interface IImmutableDictionary<TKey,TElement> {
    /**
     * 获取对应键的值
     */
    fun tryGetValue(key:TKey):TElement?
}
