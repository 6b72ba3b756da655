package kd.bos.olapServer2.collections

/**
 * The writable form of IImmutableArrayLong. resize changes length; fill writes one value to every
 * position.
 */
interface IMutableArrayLong : IImmutableArrayLong {
    /**
     * 设置对应索引的值
     */
    operator fun set(index: Long, value: Long)

    /**
     * 调整数组长度
     */
    fun resize(newSize: Long)

    /**
     * 以value填充整个数组
     */
    fun fill(value: Long)
}
