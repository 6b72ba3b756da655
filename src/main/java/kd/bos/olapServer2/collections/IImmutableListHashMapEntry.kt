package kd.bos.olapServer2.collections

/**
 * The entry list of a chained hash map. Entry i holds the hashcode of its key and the index of the
 * next entry of the same chain, or a negative value at the end of the chain.
 */
interface IImmutableListHashMapEntry {
    /**
     * 元素数量
     */
    val count: Long

    /**
     * 获取对应索引的哈希码
     */
    fun getEntryHashcode(index: Long): Long

    /**
     * 获取对应索引的下一个元素索引
     */
    fun getEntryNext(index: Long): Long
}
