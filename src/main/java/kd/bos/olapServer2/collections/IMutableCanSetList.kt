package kd.bos.olapServer2.collections

/**
 * A list that can append with add and overwrite an existing position with set.
 */
interface IMutableCanSetList<E> : IMutableList<E> {
    /**
     * 设置对应索引的值
     */
    operator fun set(index: Long, value: E)
}
