package kd.bos.olapServer2.collections

/**
 * A long list that can append with add and overwrite an existing position with set.
 */
interface IMutableCanSetListLong : IMutableListLong {
    /**
     * 设置对应索引的值
     */
    operator fun set(index: Long, value: Long)
}
