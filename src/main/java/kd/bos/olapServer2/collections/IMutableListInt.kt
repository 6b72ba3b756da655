package kd.bos.olapServer2.collections

/**
 * add returns a Long position, so the list can grow past Int indexes.
 */
interface IMutableListInt: IImmutableListInt {
    /**
     * 添加一个元素
     * @param value 值
     */
    fun add(value: Int): Long
}
