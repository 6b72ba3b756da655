package kd.bos.olapServer2.collections

/**
 * add returns the Long position of the new value.
 */
interface IMutableListLong : IImmutableListLong {
    /**
     * 添加一个元素
     * @param value 值
     */
    fun add(value: Long): Long
}
