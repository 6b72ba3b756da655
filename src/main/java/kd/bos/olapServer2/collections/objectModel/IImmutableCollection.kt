package kd.bos.olapServer2.collections.objectModel

/**
 * A read-only collection with Int indexes.
 */
interface IImmutableCollection<out T> : Iterable<T> {
    /**
     * 元素数量
     */
    val count: Int

    /**
     * 获取对应索引的元素
     */
    operator fun get(index: Int): T
}
