package kd.bos.olapServer2.collections

/**
 * A fixed-length array of primitive longs with Long indexes.
 */
interface IImmutableArrayLong {
    /**
     * 内容长度
     */
    val length: Long

    /**
     * 获取对应索引的值
     */
    operator fun get(index: Long): Long
}
