/*
 * Keeps reusable buffer resources, either in-memory MappedMemory or MappedFile temp files, in
 * stacks keyed by head size so that later requests can reuse them instead of allocating. Callers
 * get an item from the memory pool or the temp-file pool and later hand it back through release,
 * which either caches it or closes and deletes it. The temp-file pool exists only when a non-empty
 * temp folder is given, and without it every release goes to the memory pool. An optional small
 * thread pool runs bulk releases off the caller's thread, and gc trims idle cached items by age
 * once more than the reserved count is cached. close stops that executor first and then closes
 * both pools.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

import kd.bos.olapServer2.collections.LockFreeStack
import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigIntTypeItem
import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigLongTypeItem
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory

/**
 * 管理可复用的MappedResource
 */
class ByteBufferResourcePool(tempFolder: String, usingAsynchronousRecycling: Boolean = false) : Closeable {

    /**
     * Shared caching logic; subclasses supply the resource factory, the size limit for recycling
     * and how many idle items gc keeps.
     */
    internal abstract class AbstractByteBufferResourcePool : Closeable {

        protected abstract fun createMappedResource(): IMappedResource

        protected abstract val maxRecycleBytesCount: Long

        protected abstract val reservedResourcesCount: Int

        /**
         * Idle items grouped by headBufferSize; a request only reuses an item whose head size
         * matches the requested one exactly.
         */
        private val _cachedResourcesMap = ConcurrentHashMap<Long, LockFreeStack<ResourceCacheItem>>()

        /**
         * 申请内存
         */
        fun getOrCreate(headSize: Long): ResourceCacheItem {
            // A cache miss builds a new resource whose creation does not take headSize into
            // account.
            return tryGet(headSize) ?: create()
        }

        private fun tryGet(headSize: Long): ResourceCacheItem? {
            return _cachedResourcesMap[headSize]?.tryPop()
        }

        /**
         * 创建内存
         */
        private fun create(): ResourceCacheItem {
            val mappedResource = createMappedResource()
            val item = ResourceCacheItem(mappedResource)
            return item
        }

        /**
         * 释放内存
         */
        fun release(item: ResourceCacheItem?) {
            if (item == null) return
            // Items whose contentBufferSize exceeds the subclass limit are never cached: with the
            // default 8 MiB memory limit, a 16 MiB item is closed and deleted here.
            if (item.contentBufferSize > maxRecycleBytesCount || !tryRelease(item)) {
                item.closeAndDelete()
            }
        }

        /**
         * 尝试放入缓存中
         */
        private fun tryRelease(item: ResourceCacheItem): Boolean {
            val key = item.headBufferSize
            // A negative head size cannot serve as a cache key, so tryRelease returns false and
            // release destroys the item.
            if (key >= 0) {
                val res = _cachedResourcesMap.getOrPut(key)
                {
                    LockFreeStack()
                }
                // The release timestamp is what gcCore later compares against the timeout to judge
                // how long the item has been idle.
                item.releaseTime = System.nanoTime()
                item.resetBeforeReuse()
                res.push(item)
                return true
            }
            return false
        }

        /**
         * Pops and destroys every cached item before clearing the map, so no backing memory or
         * file is left open.
         */
        override fun close() {
            for (stack: LockFreeStack<ResourceCacheItem> in _cachedResourcesMap.values) {
                var item = stack.tryPop()
                while (item != null) {
                    item.closeAndDelete()
                    item = stack.tryPop()
                }
            }
            _cachedResourcesMap.clear()
        }

        private val _garbageCollecting = AtomicBoolean()

        /**
         * 将空闲资源释放出去
         */
        fun gc() {
            // Only one gc pass runs at a time; a concurrent caller returns at once instead of
            // waiting.
            if (_garbageCollecting.compareAndSet(false, true)) {
                try {
                    gcCore()
                } finally {
                    _garbageCollecting.set(false)
                }
            }
        }

        fun getCachedCount(): Int {
            var i = 0
            for (stack in _cachedResourcesMap.values)
                i += stack.size
            return i
        }

        /**
         * Returns early while the cached total is at or below the reserve; otherwise the threshold
         * holds only while the running count stays above the reserve, and the 3x threshold applies
         * regardless.
         */
        private fun gcCore() {
            var currentCount = getCachedCount()
            val reservedCount = reservedResourcesCount
            if (currentCount <= reservedCount)
                return
            // The timeout is in seconds and is converted to nanoseconds; with the default 20,
            // items idle over 20 s are evicted while the count exceeds the reserve, and items idle
            // over 60 s are evicted in any case.
            val min = System.nanoTime() - resourceTimeout * 1000 * 1000 * 1000
            val veryMin = System.nanoTime() - resourceTimeout * 1000 * 1000 * 1000 * 3
            for (stack in _cachedResourcesMap.values) {
                stack.gc(
                    {
                        (currentCount > reservedCount &&
                                it.releaseTime < min) ||
                                it.releaseTime < veryMin
                    },
                    {
                        // Decrementing the count makes later checks in the same pass stop evicting
                        // by the first threshold once the reserve is reached.
                        currentCount--
                        it.closeAndDelete()
                    })
            }
        }

    }

    companion object {
        /**
         * Default is availableProcessors * 44, for example 352 on an 8-processor machine.
         */
        internal val minCachedResourcesCountConfigItem =
            OlapConfigIntTypeItem(
                "BytePool_MinCachedResourcesCount",
                availableProcessors * 11 * 2 * 2,
                0,
                Int.MAX_VALUE
            )

        /**
         * 缓存的内存资源最小个数
         */
        var minCachedResourcesCount: Int
            get() = minCachedResourcesCountConfigItem.value
            set(chars) {
                minCachedResourcesCountConfigItem.value = chars
            }

        /**
         * Default 8 MiB (4 * 1024 * 1024 * 2); used as the recycling limit of the memory pool.
         */
        internal val maxBytesCountConfigItem =
            OlapConfigIntTypeItem(
                "BytePool_MaxBytesCount",
                4 * 1024 * 1024 * 2,
                0,
                Int.MAX_VALUE
            )

        /**
         * 可缓存的内存BufferSize最大值
         */
        var maxBytesCount: Int
            get() = maxBytesCountConfigItem.value
            set(chars) {
                maxBytesCountConfigItem.value = chars
            }

        /**
         * Seconds, limited to 0..7200, so converting to nanoseconds in gcCore stays well within
         * Long range.
         */
        internal val resourceTimeoutConfigItem =
            OlapConfigLongTypeItem(
                "BytePool_ResourceTimeout",
                20L,
                0L,
                7200L
            )

        /**
         * 缓存资源回收间隔，单位为秒
         */
        var resourceTimeout: Long
            get() = resourceTimeoutConfigItem.value
            set(value) {
                resourceTimeoutConfigItem.value = value
            }

        /**
         * Stored as an Int with a minimum of 4096; the Long setter truncates with toInt.
         */
        internal val memorySwitchToFileByteSizeConfigItem =
            OlapConfigIntTypeItem(
                "BytePool_MemorySwitchToFileByteSize",
                64 * 1024 * 1024,
                4096,
                Int.MAX_VALUE
            )

        /**
         * 超过此数值的BufferSize请求，会申请使用临时文件。
         */
        var memorySwitchToFileByteSize: Long
            get() = memorySwitchToFileByteSizeConfigItem.value.toLong()
            set(value) {
                memorySwitchToFileByteSizeConfigItem.value = value.toInt()
            }

        /**
         * Default 256 MiB; used as the recycling limit of the temp-file pool.
         */
        internal val maxRecycleFileBytesCountConfigItem =
            OlapConfigLongTypeItem(
                "BytePool_MaxRecycleFileBytesCount",
                256 * 1024 * 1024L,
                4096L,
                Long.MAX_VALUE
            )


        /**
         * 超过此数值的BufferSize释放时，不会被缓存。
         */
        var maxRecycleFileBytesCount: Long
            get() = maxRecycleFileBytesCountConfigItem.value
            set(value) {
                maxRecycleFileBytesCountConfigItem.value = value
            }

        /**
         * Default 6; the idle count at or below which gc leaves temp files alone.
         */
        internal val reservedCachedFilesCountConfigItem =
            OlapConfigIntTypeItem(
                "BytePool_ReservedCachedFilesCount",
                3 * 2,
                0,
                Int.MAX_VALUE
            )

        /**
         * 最少保留的临时文件数量。
         */
        var reservedCachedFilesCount: Int
            get() = reservedCachedFilesCountConfigItem.value
            set(value) {
                reservedCachedFilesCountConfigItem.value = value
            }

        var maxSkipCount = 30 * 2
    }

    /**
     * Memory-backed pool limited by maxBytesCount and reserving minCachedResourcesCount idle
     * items.
     */
    private class MemoryByteBufferResourcePool : AbstractByteBufferResourcePool() {
        override val maxRecycleBytesCount: Long
            get() = maxBytesCount.toLong()

        override val reservedResourcesCount: Int
            get() = minCachedResourcesCount

        override fun createMappedResource(): IMappedResource {
            return MappedMemory()
        }
    }

    /**
     * File-backed pool whose resources live as files under tempFolder.
     */
    private class TempFileByteBufferResourcePool(val tempFolder: String) : AbstractByteBufferResourcePool() {
        init {
            require(tempFolder.length > 0)
        }

        override val maxRecycleBytesCount: Long
            get() = maxRecycleFileBytesCount

        override val reservedResourcesCount: Int
            get() = reservedCachedFilesCount

        private val _fileNameSeq = AtomicLong()

        override fun createMappedResource(): IMappedResource {
            // The sequence starts at 1 and is atomic, so concurrent creations get distinct names
            // such as temp1.dat and temp2.dat.
            val fileNameSeq = _fileNameSeq.incrementAndGet()
            val fileName = Paths.get(tempFolder, "temp${fileNameSeq}.dat").toString()
            return MappedFile(fileName)
        }

        override fun close() {
            super.close()
            // Deletes the temp folder only after super.close has closed and deleted every cached
            // file.
            fileSafeConstructor(tempFolder).delete()
        }
    }

    private val memoryPool = MemoryByteBufferResourcePool()
    private val tempFilePool = if (tempFolder.isEmpty()) null else TempFileByteBufferResourcePool(tempFolder)
    /**
     * One core thread, up to availableProcessors / 4 threads (at least 1), a 16-slot queue, and
     * CallerRunsPolicy, which runs the task on the submitting thread when the queue and threads
     * are saturated.
     */
    private val releaseThreadPool =
        if (usingAsynchronousRecycling) ThreadPoolExecutor(
            1,
            max(1, availableProcessors / 4),
            5,
            TimeUnit.SECONDS,
            ArrayBlockingQueue<Runnable>(16), DefaultThreadFactory("ResPool-"), ThreadPoolExecutor.CallerRunsPolicy()
        ) else null

    /**
     * 申请内存
     */
    fun getOrCreate(headSize: Long): ResourceCacheItem {
        return memoryPool.getOrCreate(headSize)
    }

    fun getOrCreateTempFile(): ResourceCacheItem? {
        // Temp files are always cached under key 0; returns null when no temp folder was
        // configured.
        return tempFilePool?.getOrCreate(0L)
    }

    /**
     * 释放内存
     */
    fun release(item: ResourceCacheItem?) {
        // Routes memory items, and every item when there is no temp-file pool, to the memory pool;
        // a null item reaches a pool release, which returns immediately.
        if (item?.isMemoryCache == true || tempFilePool == null) {
            memoryPool.release(item)
        } else tempFilePool.release(item)
    }

    fun release(items: LockFreeStack<ResourceCacheItem>) {
        // Releases synchronously when no executor exists or it has been shut down, for example
        // during close.
        if (releaseThreadPool == null || releaseThreadPool.isShutdown) {
            releaseItemsCore(items)
        } else releaseThreadPool.submit {
            try {
                releaseItemsCore(items)
            } catch (ex: Throwable) {
                // Failures on the worker thread are reported through UnhandledExceptionEventArgs
                // rather than thrown to the submitter.
                UnhandledExceptionEventArgs.onError(this, ex, "ResPool")
            }
        }
    }

    /**
     * Drains the stack one item at a time, sending each through the per-item release routing.
     */
    private fun releaseItemsCore(items: LockFreeStack<ResourceCacheItem>) {
        var item = items.tryPop()
        while (item != null) {
            release(item)
            item = items.tryPop()
        }
    }

    fun getCachedCount(): Int {
        return memoryPool.getCachedCount() + (tempFilePool?.getCachedCount() ?: 0)
    }

    /**
     * The executor is shut down and given up to 60 seconds to finish pending releases before the
     * pools close.
     */
    override fun close() {
        releaseThreadPool?.apply {
            shutdown()
            awaitTermination(60, TimeUnit.SECONDS)
        }
        memoryPool.close()
        tempFilePool?.close()
    }

    /**
     * 将空闲资源释放出去
     */
    fun gc() {
        memoryPool.gc()
        tempFilePool?.gc()
    }
}
