/*
 * Read-only key/value pair whose value lives in a protected field that subclasses may change.
 */
package kd.bos.olapServer2.computingEngine

/**
 * 键值对。
 */
open class KeyValueEntry<out K, out V>(override val key: K, value: V) : Map.Entry<K, V>, IValueEntry<V> {
    /**
     * UnsafeVariance lets the covariant class keep a writable V field for subclasses.
     */
    protected var _value: @UnsafeVariance V = value

    override val value: V
        get() = _value

    override fun toString(): String = "$key=$value"
}
