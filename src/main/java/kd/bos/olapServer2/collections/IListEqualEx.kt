package kd.bos.olapServer2.collections

/**
 * Lets a list compare a value with the element stored at an index in place, without reading the
 * element out first.
 */
interface IListEqualEx<in T> {
    /**
     * 判断索引处的值是否与value相等
     */
    fun isValueAtIndex(index: Long, value: T): Boolean
}
