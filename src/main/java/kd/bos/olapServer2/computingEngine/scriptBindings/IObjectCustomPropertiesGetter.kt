/*
 * Generic over the object type, it returns any value, or null, for a given property name.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

/**
 * 读取脚本对象的自定义属性。
 */
interface IObjectCustomPropertiesGetter<T> {
    fun getPropertyValue(obj: T, propertyName: String): Any?
}
