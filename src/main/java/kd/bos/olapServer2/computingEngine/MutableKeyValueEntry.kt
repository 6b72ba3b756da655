/*
 * Lets a cached entry's value be replaced in place through the protected field.
 */
package kd.bos.olapServer2.computingEngine

/**
 * 值可以修改的键值对，用于缓存中重复使用的条目。
 */
open class MutableKeyValueEntry<K, V>(key: K, value: V) : KeyValueEntry<K, V>(key, value) {
    override var value: V
        get() = _value
        set(value) {
            _value = value
        }
}
