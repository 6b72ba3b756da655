package kd.bos.olapServer2.collections

/**
 * A set that adds keys with getOrPut.
 */
interface IMutableSet<T> {
    /**
     * 添加键,如果已经存在则忽略
     * @return true:键已经存在, false:新添加
     */
    fun getOrPut(key: T): Boolean

    /**
     * 是否包含键
     */
    operator fun contains(key: T): Boolean
}
