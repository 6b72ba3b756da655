/*
 * Writable sparse list; its type parameter is invariant because set consumes E.
 */
package kd.bos.olapServer2.collections

interface IMutableSparseList<E> : IImmutableSparseList<E> {
    /**
     * 设置对应索引的值
     */
    operator fun set(index: Long, value: E)
}
