/*
 * Extends a dense list up to count. Indices below denseList.count read the list and the rest
 * return defaultValue; for example, with count 10 and a dense count of 4, index 6 gives the
 * default.
 */
package kd.bos.olapServer2.collections

/**
 * 元素数量大于 denseList.count 时[get] 返回 [defaultValue]
 */
class ImmutableListFromDense<out T, out TList: IImmutableList<T>>(
        private val denseList: TList,
        override val count: Long,
        private val defaultValue: T
) : IImmutableList<T> {

    override operator fun get(index: Long): T {
        // [<----count-------)
        // [<-----denseList.count)
        require(index in 0 until count)
        return if (index >= denseList.count) defaultValue else denseList[index]
    }
}
