package kd.bos.olapServer2.collections

/**
 * A read-only list of primitive longs with Long indexes.
 */
interface IImmutableListLong {
    /**
     * 元素数量
     */
    val count: Long

    /**
     * 获取对应索引的值
     */
    operator fun get(index: Long): Long
}
