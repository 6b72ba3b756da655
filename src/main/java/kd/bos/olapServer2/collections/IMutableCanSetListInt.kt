/*
 * Int list that supports both appending, through the inherited add, and overwriting by index.
 */
package kd.bos.olapServer2.collections

interface IMutableCanSetListInt: IMutableListInt {
    /**
     * 设置对应索引的值
     */
    operator fun set(index: Long, value: Int)
}
