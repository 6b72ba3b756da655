package kd.bos.olapServer2.collections

/**
 * An IMutableArrayLong that several threads can update at once through volatile reads and
 * compare-and-set.
 */
interface IMutableParallelArrayLong : IMutableArrayLong {
    /**
     * 以volatile方式读取对应索引的值
     */
    fun getVolatile(index: Long): Long

    /**
     * 当对应索引的值等于expect时,原子地设置为value
     * @return true:设置成功
     */
    fun compareAndSet(index: Long, expect: Long, value: Long): Boolean
}
