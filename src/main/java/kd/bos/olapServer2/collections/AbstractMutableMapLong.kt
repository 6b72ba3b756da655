/*
 * Inserts long keys into a chained hash map whose bucket heads live in a long array and whose
 * entries live in a separate list. The hash is the key with its sign bit cleared, and a stored
 * entry matches on that hash alone, with no separate key comparison. New entries go to index count
 * through addEntry and become the head of their bucket's chain. When count hits the threshold, the
 * buckets grow and every entry is relinked, on worker threads for very large tables.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.max
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.tools.Res

abstract class AbstractMutableMapLong<TEntry : HashMapEntry>(
        private val buckets: IMutableArrayLong,
        private val entries: IMutableListHashMapEntry<TEntry>)
    : AbstractImmutableMapLong(buckets, entries), Flushable {
    val rehashing = EventHandlerList<Any, EventArgs>()

    val rehashed = EventHandlerList<Any, EventArgs>()

    /**
     * Threshold compared with count before each append.
     */
    private var bucketsResizeCount = this.needResizeLength

    override fun flush() {
        (buckets as? Flushable)?.flush()
        (entries as? Flushable)?.flush()
    }

    private val needResizeLength: Long
        get() {
            val bucketsLength = buckets.length
            // Three quarters of the bucket count, e.g. 11 buckets give 33/4 = 8, until 1073741823
            // buckets, beyond which the whole count is used.
            return if (bucketsLength < 1073741823) bucketsLength * 3 / 4 else bucketsLength
        }

    private fun initialize(size: Long) {
        val newSize = HashHelpers.getPrime4Long(size)
        buckets.resize(newSize)
        buckets.fill(-1L)
        bucketsResizeCount = needResizeLength
    }

    /**
     * Key 5 hashes to 5; a negative key such as -1 hashes to Long.MAX_VALUE.
     */
    protected fun getOrAdd(key: Long, addEntry: IAddEntryFunctionLong): Long = getOrAdd(key, key and 0x7fffffffffffffffL, addEntry, null)

    protected fun getOrAdd(key: Long, addEntry: IAddEntryFunctionLong, strategy: IGetOrAddStrategy?): Long = getOrAdd(key, key and 0x7fffffffffffffffL, addEntry, strategy)

    // Returns the existing index, -(index + 1) for a newly added entry, or Long.MIN_VALUE when the strategy forbids adding.
    protected fun getOrAdd(key: Long, hashcode: Long, addEntry: IAddEntryFunctionLong, strategy: IGetOrAddStrategy?): Long {
        var targetBucket: Long
        val bucketsLength = buckets.length
        if (bucketsLength == 0L) {
            this.initialize(0L)
        }
        var i = buckets[(hashcode % buckets.length).also { targetBucket = it }].toLong()
        var collisionCount = 0
        while (i >= 0) {
            if (entries.getEntryHashcode(i) == hashcode) {
                return i
            }
            i = entries.getEntryNext(i)
            // A chain longer than the entry count can only come from a cycle in the next links.
            collisionCount++
            if (collisionCount <= entries.count) continue
            throwLoopException()
        }
        val index = count
        if (strategy != null) {
            if (!strategy.allowAdd()) {
                // Returned before any growth, leaving buckets and entries untouched.
                return Long.MIN_VALUE
            }
        }
        if (index >= bucketsResizeCount) {
            this.resize()
            targetBucket = hashcode % buckets.length
        }
        // The new entry links to the old head and must land at index count, or require throws; the
        // bucket head is then moved to it.
        require(index == addEntry(key, hashcode, buckets[targetBucket]))
        buckets[targetBucket] = index
        return -(index + 1)
    }

    protected fun add(key: Long, addEntry: IAddEntryFunctionLong): Long = add(key, key and 0x7fffffffffffffffL, addEntry)

    /**
     * No lookup is done, so the caller guarantees the key is new; a negative hashcode fails
     * require.
     */
    protected fun add(key: Long, hashcode: Long, addEntry: IAddEntryFunctionLong): Long {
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
            rehashing.invoke(this, EventArgs.Default)
            val currentCount = buckets.length
            val newSize = HashHelpers.expandPrime4Long(currentCount)
            buckets.resize(newSize)
            buckets.fill(-1L)
            if (Bits.unaligned && currentCount > 10000000L && buckets is IMutableParallelArrayLong) {
                rehashParallel(newSize, buckets)
            } else {
                rehash(newSize)
            }
            bucketsResizeCount = needResizeLength
        } finally {
            rehashed.invoke(this, EventArgs.Default)
        }
    }

    /**
     * Serial relink: each entry with a non-negative hash is pushed onto its new bucket, so later
     * indices end up nearer the head.
     */
    private fun rehash(newSize: Long) {
        val count = count
        for (i in 0 until count) {
            val hashcode = entries.getEntryHashcode(i.toLong())
            if (hashcode >= 0L) {
                val bucket = hashcode % newSize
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
            val start = s
            // Ranges are contiguous, e.g. 9 entries over 2 threads give 0-4 and 4-9.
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
                        // Entry j is owned by one worker, so writing its next link before the CAS
                        // cannot race.
                        entries.setEntryNext(j, oldBucket)
                    } while (!buckets.compareAndSet(bucket, oldBucket, j))
                }
            }
        }
        try {
            for (f in futures) {
                f?.get()
            }
        } finally {
            // The pool is shut down even if a worker's exception is rethrown by get.
            exe.shutdown()
        }
    }

    /**
     * Resets the buckets to a prime size derived from finalSize without relinking existing
     * entries.
     */
    protected fun resize(finalSize: Long) {
        this.initialize(finalSize)
    }
}
