/*
 * Adds entries to a chained hash map whose bucket heads sit in a long array and whose entries,
 * each with a hash code and a next index, sit in a separate list. A key maps to bucket hashcode %
 * bucket count. On a miss the caller's addEntry appends the entry at index count, and the entry is
 * pushed onto the front of that bucket's chain. Once count reaches the load threshold, resize
 * grows the buckets and relinks every entry, in parallel for very large tables.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.max
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.tools.Res

abstract class AbstractMutableMap<TKey, TEntry : HashMapEntry>(
        private val buckets: IMutableArrayLong,
        private val entries: IMutableListHashMapEntry<TEntry>,
        comparer: IEqualityComparer<in TKey>)
    : AbstractImmutableMap<TKey>(buckets, entries, comparer), Flushable {
    val rehashing = EventHandlerList<Any, EventArgs>()

    val rehashed = EventHandlerList<Any, EventArgs>()

    /**
     * Entry count at which the next add grows the table.
     */
    private var bucketsResizeCount = this.needResizeLength

    override fun flush() {
        (buckets as? Flushable)?.flush()
        (entries as? Flushable)?.flush()
    }

    /**
     * This gives a load factor of 0.75, e.g. 7 buckets give 21/4 = 5; from 1073741823 buckets on
     * it is the bucket count itself.
     */
    private val needResizeLength: Long
        get() {
            val bucketsLength = buckets.length
            return if (bucketsLength < 1073741823) bucketsLength * 3 / 4 else bucketsLength
        }

    private fun initialize(size: Long) {
        val newSize = HashHelpers.getPrime4Long(size)
        buckets.resize(newSize)
        buckets.fill(-1L)
        bucketsResizeCount = needResizeLength
    }

    /**
     * Clearing the sign bit keeps hashcode % buckets.length non-negative.
     */
    protected fun getOrAdd(key: TKey, addEntry: IAddEntryFunction<TKey>): Long = getOrAdd(key, comparer.getHashCode(key) and 0x7fffffffffffffffL, addEntry, null)

    protected fun getOrAdd(key: TKey, addEntry: IAddEntryFunction<TKey>, strategy: IGetOrAddStrategy?): Long = getOrAdd(key, comparer.getHashCode(key) and 0x7fffffffffffffffL, addEntry, strategy)

    // Returns the existing index, -(index + 1) for a newly added entry, or Long.MIN_VALUE when the strategy forbids adding.
    protected fun getOrAdd(key: TKey, hashcode: Long, addEntry: IAddEntryFunction<TKey>, strategy: IGetOrAddStrategy?): Long {
        var targetBucket: Long
        val bucketsLength = buckets.length
        if (bucketsLength == 0L) {
            this.initialize(0L)
        }
        var i = buckets[(hashcode % buckets.length).also { targetBucket = it }].toLong()
        var collisionCount = 0
        // More steps than entries.count means the next links loop, so throwLoopException is
        // called.
        while (i >= 0) {
            if (entries.getEntryHashcode(i) == hashcode && this.equalsKey(i, key)) {
                return i
            }
            i = entries.getEntryNext(i)
            collisionCount++
            if (collisionCount <= entries.count) continue
            throwLoopException()
        }
        val index = count
        // The strategy is checked only after a miss and before any resize, so a refused add
        // changes nothing.
        if (strategy != null) {
            if (!strategy.allowAdd()) {
                return Long.MIN_VALUE
            }
        }
        if (index >= bucketsResizeCount) {
            this.resize()
            // Growth changes the modulus, so the bucket is recomputed.
            targetBucket = hashcode % buckets.length
        }
        // addEntry gets the bucket's current head as the new entry's next link and must append at
        // exactly index count; the bucket then points at the new entry.
        require(index == addEntry(key, hashcode, buckets[targetBucket]))
        buckets[targetBucket] = index
        return -(index + 1)
    }

    protected fun add(key: TKey, addEntry: IAddEntryFunction<TKey>): Long = add(key, comparer.getHashCode(key) and 0x7fffffffffffffffL, addEntry)

    /**
     * Skips the chain walk, so the key must not already be present.
     */
    protected fun add(key: TKey, hashcode: Long, addEntry: IAddEntryFunction<TKey>): Long {
        var targetBucket: Long
        val bucketsLength = buckets.length
        if (bucketsLength == 0L) {
            this.initialize(0L)
        }
        require(hashcode >= 0L) { Res.format(Res.abstractMutableMap_1, hashcode) }
        targetBucket = hashcode % buckets.length
        val index = count
        if (index >= bucketsResizeCount) {
            this.resize()
            targetBucket = hashcode % buckets.length
        }
        require(index == addEntry(key, hashcode, buckets[targetBucket]))
        buckets[targetBucket] = index
        return index
    }

    private fun resize() {
        try {
            this.rehashing.invoke(this, EventArgs.Default)
            val currentCount = buckets.length
            val newSize = HashHelpers.expandPrime4Long(currentCount)
            buckets.resize(newSize)
            buckets.fill(-1L)
            // The parallel path runs only when Bits.unaligned holds, the old bucket count exceeds
            // 10,000,000 and the array supports volatile reads and compare-and-set.
            if (Bits.unaligned && currentCount > 10000000L && buckets is IMutableParallelArrayLong) {
                rehashParallel(newSize, buckets)
            } else {
                rehash(newSize)
            }
            bucketsResizeCount = needResizeLength
        } finally {
            // Raised even when resizing throws.
            this.rehashed.invoke(this, EventArgs.Default)
        }
    }

    /**
     * Indices stay fixed; only next links are rewritten, and entries with a negative hashcode are
     * left unlinked.
     */
    private fun rehash(newSize: Long) {
        val count = count
        var bucket = 0L
        for (i in 0 until count) {
            val hashcode = entries.getEntryHashcode(i.toLong())
            if (hashcode >= 0L) {
                bucket = hashcode % newSize
                entries.setEntryNext(i.toLong(), buckets[bucket])
                buckets[bucket] = i.toLong()
            }
        }
    }

    private fun rehashParallel(newSize: Long, buckets: IMutableParallelArrayLong) {
        val threadCount = max(2, availableProcessors / 2)
        val exe = Executors.newFixedThreadPool(threadCount)
        val size = count.toLong()
        var s = 0L
        val futures = arrayOfNulls<Future<*>?>(threadCount)
        for (t in 0 until threadCount) {
            val start: Long = s
            // The last thread also takes the remainder, e.g. 10 entries over 3 threads give 0-3,
            // 3-6 and 6-10.
            val end = if (t == threadCount - 1) size else s + size / threadCount
            s = end

            futures[t] = exe.submit l@{
                var bucket = 0L
                var oldBucket = 0L
                for (j in start until end) {
                    val hashcode = entries.getEntryHashcode(j)
                    if (hashcode < 0L) {
                        continue
                    }

                    bucket = hashcode % newSize
                    // Lock-free push onto the bucket's chain; retry until the CAS wins.
                    do {
                        oldBucket = buckets.getVolatile(bucket)
                        // Chain order within a bucket depends on thread timing.
                        entries.setEntryNext(j, oldBucket)
                    } while (!buckets.compareAndSet(bucket, oldBucket, j))
                }
            }
        }
        try {
            for (f in futures) {
                // get rethrows any worker failure; the pool is shut down either way.
                f?.get()
            }
        } finally {
            exe.shutdown()
        }
    }

    /**
     * Only sizes and clears the bucket array; existing entries are not relinked.
     */
    protected fun resize(finalSize: Long) {
        this.initialize(finalSize)
    }
}
