/*
 * Performs the same chained lookup as AbstractImmutableMap, but for Long keys, where the key
 * itself with its sign bit cleared serves as the hashcode.
 */
package kd.bos.olapServer2.collections

abstract class AbstractImmutableMapLong
internal constructor(private val buckets: IImmutableArrayLong,
                     private val entries: IImmutableListHashMapEntry) {

    fun getKeyIndex(key: Long): Long {
        return getKeyIndex(key, key and 0x7FFFFFFF_FFFFFFFF)
    }

    protected fun getKeyIndex(key: Long, hashcode: Long): Long {
        require(hashcode >= 0)
        val bucketsLength = buckets.length
        if (bucketsLength == 0L) {
            return -1L
        }

        val targetBucket = hashcode % bucketsLength
        var i = buckets[targetBucket]
        var collisionCount = 0
        while (i >= 0) {
            // A match is decided by the stored hashcode alone, with no separate key comparison.
            if (entries.getEntryHashcode(i) == hashcode) {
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

    override fun toString(): String {
        return "count = $count"
    }

    val linkCountersString: String
        get() = entries.getLinkCountersString()
}
