package kd.bos.olapServer2.collections

/**
 * A resizable array of primitive ints with Long indexes.
 */
interface IMutableArrayInt {
    /**
     * 内容长度
     */
    val length: Long

    /**
     * 获取对应索引的值
     */
    operator fun get(index: Long): Int

    /**
     * 设置对应索引的值
     */
    operator fun set(index: Long, value: Int)

    /**
     * 以value填充整个数组
     */
    fun fill(value: Int)

    /**
     * 调整数组长度
     */
    fun resize(newSize: Long)
}
