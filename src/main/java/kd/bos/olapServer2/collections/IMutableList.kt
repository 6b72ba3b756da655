package kd.bos.olapServer2.collections

/**
 * An IImmutableList that can append. add returns the Long position of the new element.
 */
interface IMutableList<E> : IImmutableList<E> {
    /**
     * 添加一个元素
     * @param value 值
     * @return 新元素所在索引
     */
    fun add(value: E): Long
}
