/*
 * Holds a read-only value and is covariant in its type V.
 */
package kd.bos.olapServer2.computingEngine

interface IValueEntry<out V> {
    val value: V
}
