/*
 * Writable Boolean list that is both Closeable and Flushable.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

interface IMutableListBoolean : IImmutableListBoolean, Flushable {
    /**
     * 设置对应索引的值
     */
    operator fun set(rowIndex: Long, value: Boolean)
}
