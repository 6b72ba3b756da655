/*
 * Read-only sparse list with a covariant element type, indexed by Long.
 */
package kd.bos.olapServer2.collections

interface IImmutableSparseList<out E> {
    /**
     * 获取对应索引的值
     */
    operator fun get(index: Long): E
}
