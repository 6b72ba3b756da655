package kd.bos.olapServer2.collections

/**
 * A dictionary that also knows its size and can list its entries.
 */
interface IImmutableDictionaryEx<TKey, TElement> : IImmutableDictionary<TKey, TElement>, Iterable<Map.Entry<TKey, TElement>> {
    /**
     * 元素数量
     */
    val count: Long
}
