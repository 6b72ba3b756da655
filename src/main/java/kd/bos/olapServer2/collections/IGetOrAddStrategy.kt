/*
 * Lets getOrAdd callers refuse insertion; by default adding is allowed.
 */
package kd.bos.olapServer2.collections

interface IGetOrAddStrategy {
    /**
     * 是否允许添加
     */
    fun allowAdd(): Boolean = true
}
