/*
 * Same two-way key-position mapping as IImmutableIndexMap, specialised to Long keys to avoid
 * boxing.
 */
package kd.bos.olapServer2.collections

interface IImmutableIndexMapLong {
    /**
     * 元素数量
     */
    val count: Long

    /**
     * 获取对应索引的键
     */
    fun getKey(index: Long): Long
    /**
     * 获取对应键的索引
     */
    fun getKeyIndex(key: Long):Long
}
