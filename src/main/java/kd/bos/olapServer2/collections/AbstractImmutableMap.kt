/*
 * Looks up keys in a read-only chained hash table. buckets holds the first entry index of each
 * chain, and entries supplies each entry's stored hashcode and next index. Subclasses decide key
 * equality through equalsKey, and a lookup returns the entry index or -1.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.IEqualityComparer

abstract class AbstractImmutableMap<TKey>
internal constructor(private val buckets: IImmutableArrayLong,
                     private val entries: IImmutableListHashMapEntry,
                     comparer: IEqualityComparer<in TKey>) {

    protected val comparer = comparer as IEqualityComparer<TKey>

    fun getKeyIndex(key: TKey): Long {
        // Masking clears the sign bit so the hash stays non-negative, as the overload's require
        // demands.
        return getKeyIndex(key, comparer.getHashCode(key) and 0x7FFFFFFF_FFFFFFFF)
    }

    protected fun getKeyIndex(key: TKey, hashcode: Long): Long {
        require(hashcode >= 0)
        val bucketsLength = buckets.length
        if (bucketsLength == 0L) {
            return -1L
        }

        // For example, hashcode 17 with 8 buckets starts its walk at bucket 1.
        val targetBucket = hashcode % bucketsLength
        var i = buckets[targetBucket]
        var collisionCount = 0
        while (i >= 0) {
            // The stored hashcode is checked first, so equalsKey runs only on entries whose hash
            // already matches.
            if (entries.getEntryHashcode(i) == hashcode && equalsKey(i, key)) {
                return i
            }

            i = entries.getEntryNext(i)
            collisionCount++
            if (collisionCount > entries.count) {
                throwLoopException()
            }
        }

        return -1L
    }

    val count: Long
        get() = entries.count

    protected abstract fun equalsKey(index: Long, key: TKey): Boolean

    override fun toString(): String {
        return "count = $count"
    }

    val linkCountersString: String
        get() = entries.getLinkCountersString()
}
