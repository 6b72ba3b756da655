/*
 * Read-only array contract indexed by Long, so length may exceed Int range.
 */
package kd.bos.olapServer2.collections

interface IImmutableArray<T> {
    /**
     * 内容长度
     */
    val length: Long

    /**
     * 获取对应索引的值
     */
    operator fun get(index: Long): T
}
