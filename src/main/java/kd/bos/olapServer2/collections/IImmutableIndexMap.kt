/*
 * Two-way mapping between keys and Long positions: getKey and getKeyIndex translate each way.
 */
package kd.bos.olapServer2.collections

interface IImmutableIndexMap<TKey> {
    /**
     * 元素数量
     */
    val count: Long

    /**
     * 获取对应索引的键
     */
    fun getKey(index: Long): TKey

    /**
     * 获取对应键的索引
     */
    fun getKeyIndex(key: TKey): Long
}
