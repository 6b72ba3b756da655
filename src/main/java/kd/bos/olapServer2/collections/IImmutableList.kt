package kd.bos.olapServer2.collections

/**
 * A read-only list with Long indexes, so it is not bound to the Int size of a JVM array.
 */
interface IImmutableList<out E> {
    /**
     * 元素数量
     */
    val count: Long

    /**
     * 获取对应索引的值
     */
    operator fun get(index: Long): E
}
