package kd.bos.olapServer2.collections

/**
 * Appends the entry of a new key to a hash map. next is the current head of the key's chain. It
 * returns the index of the new entry, which must be the count before the add.
 */
fun interface IAddEntryFunction<in TKey> {
    operator fun invoke(key: TKey, hashcode: Long, next: Long): Long
}
