/*
 * Writable extension of IImmutableArray adding indexed assignment by Long.
 */
package kd.bos.olapServer2.collections

interface IMutableArray<T>: IImmutableArray<T> {
    /**
     * 设置对应索引的值
     */
    operator fun set(index: Long, value: T)
}
