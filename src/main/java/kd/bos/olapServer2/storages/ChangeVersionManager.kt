/*
 * Holds a long version counter that starts at the constructor value, 0 by default; each update
 * adds one and returns the new value, so 0 becomes 1.
 */
package kd.bos.olapServer2.storages

/**
 * 数据版本管理。
 */
class ChangeVersionManager(private var _changeVersion: Long = 0) {
    /**
     * 更新数据版本，更新后ChangeVersion加一
     */
    fun updateChangeVersion(): Long {
        _changeVersion++
        return _changeVersion
    }

    /**
     * 数据版本，版本内容为递增长整型数字
     */
    val changeVersion: Long
        get() = _changeVersion
}
