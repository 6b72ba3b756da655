/*
 * A sparse view of a dense list in which indices at or past source.count return defaultValue.
 */
package kd.bos.olapServer2.collections

class ImmutableSparseListFromDense<out E, out TList: IImmutableList<E>>(private val source: TList, private val defaultValue: E) : IImmutableSparseList<E> {
    override operator fun get(index: Long): E = if (index < source.count) source[index] else defaultValue
}
