/*
 * Gives a sparse list a fixed count and rejects any index outside 0 until count before reading it.
 */
package kd.bos.olapServer2.collections

class ImmutableListFromSparse<out T, out TList: IImmutableSparseList<T>>(private val sparseList: TList,
                                                                         override val count: Long) : IImmutableList<T> {
    override operator fun get(index: Long): T {
        require(index in 0 until count)
        return sparseList[index]
    }
}
