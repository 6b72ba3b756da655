package kd.bos.olapServer2.collections.objectModel

/**
 * A read-only collection whose elements can also be found by key. tryGet returns null for an
 * absent key, whereas get throws.
 */
interface IImmutableKeyedCollection<TKey, out TValue> : IImmutableCollection<TValue> {
    /**
     * 获取对应键的元素,不存在时返回null
     */
    fun tryGet(key: TKey): TValue?

    /**
     * 获取对应键的元素,不存在时抛出异常
     */
    operator fun get(key: TKey): TValue
}
