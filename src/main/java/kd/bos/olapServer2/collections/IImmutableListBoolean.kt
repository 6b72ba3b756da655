/*
 * Read-only Boolean list indexed by Long that is Closeable.
 */
package kd.bos.olapServer2.collections

import java.io.Closeable

interface IImmutableListBoolean: Closeable {
    /**
     * 获取对应索引的值
     */
    operator fun get(index: Long): Boolean
}
