package kd.bos.olapServer2.collections

/**
 * Walks (index, value) pairs of a list of 64-bit words, e.g. the non-zero words of a bitmap.
 * index and value are valid only after next returned true.
 */
interface IIndexValueIterator : IIterator {
    /**
     * 当前索引
     */
    val index: Long

    /**
     * 当前索引对应的值
     */
    val value: Long
}
