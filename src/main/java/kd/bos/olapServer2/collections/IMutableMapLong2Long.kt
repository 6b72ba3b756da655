package kd.bos.olapServer2.collections

/**
 * A map from long keys to long values.
 */
interface IMutableMapLong2Long {
    /**
     * 获取对应键的值
     */
    operator fun get(key: Long): Long

    /**
     * 设置对应键的值
     */
    operator fun set(key: Long, value: Long)

    /**
     * 清除所有内容
     */
    fun clear()
}
