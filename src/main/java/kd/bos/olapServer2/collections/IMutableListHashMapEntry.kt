package kd.bos.olapServer2.collections

/**
 * The writable entry list of a chained hash map: add appends an entry at index count, and
 * setEntryNext relinks an entry during a rehash.
 */
interface IMutableListHashMapEntry<TEntry : HashMapEntry> : IImmutableListHashMapEntry {
    /**
     * 添加一个元素
     * @return 新元素所在索引
     */
    fun add(value: TEntry): Long

    /**
     * 设置对应索引的下一个元素索引
     */
    fun setEntryNext(index: Long, next: Long)
}
