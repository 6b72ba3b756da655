/*
 * Declares lookups from a value to a Long index and from an index back to a key or an element,
 * plus a count.
 */
package kd.bos.olapServer2.storages.tempStorages

interface IMutableMapProxy<K, E> {
    fun getOrAddKey(value: E): Long
    fun getKey(index: Long): K
    fun getElement(index: Long): E
    val count: Long
}
