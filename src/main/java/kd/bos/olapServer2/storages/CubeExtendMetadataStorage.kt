/*
 * Stores extended cube metadata, meaning string sets with removal counters and roaring bitmaps, in
 * memory-mapped files under path. A boot list maps each integer ID to a pair of list metadata and
 * offset. Callers first reserve an ID with addBootItem and then open a set or bitmap by its IDs.
 * The provider, boot list, segment container and heap are created lazily with double-checked
 * locking and dropped again by close. Every mutation runs through writeWithGC on
 * extendMetadataLock, while set lookups read optimistically under rehashLock, which a set holds
 * for writing while it rehashes.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.io.Flushable
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.concurrent.locks.StampedLock
import kotlin.concurrent.withLock

import kd.bos.olapServer2.collections.IGetOrAddStrategy
import kd.bos.olapServer2.collections.IImmutableIndexMap
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.IArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableListMetaBoot
import kd.bos.olapServer2.memoryMappedFiles.MutableListStringEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableSetString
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.WrapArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.AbstractByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IMutableHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableBigHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource
import kd.bos.olapServer2.memoryMappedFiles.rowIndex4Ints.MutableArrayLong4Int

import org.roaringbitmap.buffer.MutableRoaringBitmap

class CubeExtendMetadataStorage(private val path: String) : Closeable {
    @Volatile
    private var _bufferProvider: IByteBufferProvider? = null
    /**
     * A volatile read followed by a recheck inside synchronized ensures one provider per storage
     * between closes.
     */
    private val bufferProvider: IByteBufferProvider
        get() = _bufferProvider ?: synchronized(this) {
            _bufferProvider ?: DefaultByteBufferProvider(path).apply { _bufferProvider = this }
        }
    @Volatile
    private var _bootList: MutableListMetaBoot? = null
    private val bootList: MutableListMetaBoot
        get() = _bootList ?: synchronized(this) {
            _bootList ?: createMutableListMetaBoot().apply { _bootList = this }
        }
    private var _existExtendFile: Boolean? = null
    /**
     * An open boot list answers directly; otherwise the boot file is opened only if it already
     * exists, so reading the version never creates it, and a missing file yields 0.
     */
    val version: Long
        get() = _bootList?.version
                ?: if (existExtendFile) bootList.version else 0

    /**
     * Opens or creates the boot resource and lays a list header built from a fixed label over it;
     * MutableListMetaBoot needs the resource as IDynamicByteBufferResource to grow it.
     */
    private fun createMutableListMetaBoot(): MutableListMetaBoot {
        val res = bufferProvider.create("extendMeta.boot", false)
        val builder = HeadFieldCollectionBuilder.build("Contoso Shrek OLAP Extend Metadata Boot")
        val headItems = ListMetadata.ListHeadFieldCollection(builder)
        val buffer = res.open(headItems)
        val metadata = ListMetadata(buffer, headItems)
        return MutableListMetaBoot(metadata, res as IDynamicByteBufferResource)
    }

    companion object {
        /**
         * An empty bitmap is serialized into an 8-byte buffer and flipped, so reading starts at 0
         * and stops at the bytes written; it is returned with version 0 for tags holding no bytes.
         */
        val emptyImmutableRoaringBitmap: TagImmutableRoaringBitmap = run {
            val buffer = ByteBuffer.wrap(ByteArray(8))
            MutableRoaringBitmap.bitmapOf().apply { serialize(buffer) }
            buffer.flip()
            TagImmutableRoaringBitmap(buffer, 0)
        }

        /**
         * Views the container memory at offset as an NIO buffer over the segment's address and
         * capacity, with no copy; the capacity must fit a non-negative Int.
         */
        internal fun createNioByteBuffer(containers: ISnapshotSource<out IImmutableSegmentContainer>, offset: Long): ByteBuffer =
                (containers.immutableObject.getBuffer(offset) as AbstractByteBuffer).let {
                    Bits.jdkAdapter.createNioByteBuffer(it.address, it.capacity.toIntNoNegative())
                }
    }

    private val existExtendFile: Boolean
        get() = _existExtendFile ?: synchronized(this) {
            _existExtendFile ?: bufferProvider.exist("extendMeta.boot").apply { _existExtendFile = this }
        }

    @Volatile
    private var _containers: IMutableFixedSegmentSequenceContainer? = null
    internal val containers: IMutableFixedSegmentSequenceContainer get() = _containers
            ?: synchronized(this) {
                // Segments live in container files named with base "extendMeta" and extension
                // "dat"; string bytes go to a separate "heap" container.
                _containers ?: MutableBigFixedSegmentSequenceContainer.createContainer(bufferProvider, "", "extendMeta", "dat").apply {
                    _containers = this
                }
            }
    @Volatile
    private var _heap: IMutableHeapByteContainer? = null
    private val heap: IMutableHeapByteContainer get() = _heap
            ?: synchronized(this) {
                _heap ?: MutableBigHeapByteContainer.createContainer(bufferProvider, "", "extendMeta", "heap", true, false).apply {
                    _heap = this
                }
            }

    /**
     * Bitmap loads take the read lock so a segment is not released while being read; all writes go
     * through writeWithGC on this lock.
     */
    val extendMetadataLock = ReentrantReadWriteLock()

    /**
     * Set lookups read under this lock optimistically, and a set holds it for writing from its
     * rehashing event to its rehashed event.
     */
    internal val rehashLock = StampedLock()

    // Releases the current thread's read holds before taking the write lock and restores them afterwards;
    // the segment container is garbage-collected after the action.
    fun <T> ReentrantReadWriteLock.writeWithGC(action: () -> T): T {
        // A ReentrantReadWriteLock cannot upgrade a read hold, so a thread holding read locks
        // would block forever on writeLock.lock; its read holds are dropped first.
        val readLock = readLock()
        // If the thread already owns the write lock, the write lock is simply reentered and no
        // read holds are released. Example: no write hold and 2 read holds gives readLockCount 2,
        // so unlock twice, write, then relock twice.
        var readLockCount = writeHoldCount.let { if (it > 0) 0 else readHoldCount }
        repeat(readLockCount) { readLock.unlock() }
        val writeLock = writeLock()
        writeLock.lock()
        try {
            // gc runs while still exclusive and only after the action returns normally; an
            // exception skips it.
            return action().also { containers.gc() }
        } finally {
            // Read holds are retaken before the write lock is released, which is a permitted
            // downgrade, so no other writer runs in between.
            repeat(readLockCount) { readLock.lock() }
            writeLock.unlock()
        }
    }

    /**
     * The new entry starts with count 0 and offset -1, meaning nothing is allotted; the flush
     * persists it before its index is returned, and the require keeps that index inside Int.
     */
    fun addBootItem(): Int {
        require(bootList.count < Int.MAX_VALUE.toLong() - 1)
        val value = bootList.add(VirtualListMetadata(0L) to VirtualOffsetMetadata(-1L)).toInt()
        bootList.flush()
        return value
    }

    fun getSimpleMemberCount(entriesBootID: Int): Long {
        // A negative ID is treated as having no entries.
        if (entriesBootID < 0) return 0L
        return bootList.get(entriesBootID).first.count
    }

    /**
     * Each (buckets, entries, info) triple maps to one wrapper and so one rehash subscription; a
     * later call with the same triple reuses it and ignores its comparer.
     */
    private val mutableSetMap = ConcurrentHashMap<Triple<Int, Int, Int>, ConcurrentMutableSetString>()
    fun createMutableSimpleMemberSet(bucketsBootID: Int, entriesBootID: Int, infoID: Int, comparer: IEqualityComparer<in String>): ConcurrentMutableSetString {
        val removeCountMetadata = bootList.get(infoID).first
        return mutableSetMap.getOrPut(Triple(bucketsBootID, entriesBootID, infoID)) {
            ConcurrentMutableSetString(createMutableSetString(bucketsBootID, entriesBootID, comparer), removeCountMetadata)
        }
    }

    /**
     * Buckets reinterpret the buckets entry's list metadata as array metadata over its container
     * offset; entries keep fixed-size parts in the container and string bytes in the heap.
     */
    private fun createMutableSetString(bucketsBootID: Int, entriesBootID: Int, comparer: IEqualityComparer<in String>): MutableSetString {
        val (bucketsListMetadata, bucketsOffsetMetadata) = bootList.get(bucketsBootID)
        val buckets = MutableArrayLong4Int(WrapArrayMetadata(bucketsListMetadata),
                ContainerByteBufferResource(containers, bucketsOffsetMetadata))
        val (entriesListMetadata, entriesOffsetMetadata) = bootList.get(entriesBootID)
        val entries = MutableListStringEntry(entriesListMetadata, ContainerByteBufferResource(containers, entriesOffsetMetadata), heap)
        return MutableSetString(buckets, entries, comparer)
    }

    open inner class ConcurrentImmutableSetString(val source: MutableSetString) : IImmutableIndexMap<String> {
        override val count: Long
            get() = source.count

        override fun getKeyIndex(key: String) = rehashLock.read { source.getKeyIndex(key) }
        override fun getKey(index: Long) = rehashLock.read { source.getKey(index) }
    }

    // Optimistic read that is retried under the read lock if a writer intervened.
    private fun <T> StampedLock.read(block: () -> T): T {
        // The block runs once without locking. validate fails if a writer took the lock since the
        // stamp, or held it when the stamp was taken, and then the block reruns under a real read
        // lock, discarding the first result.
        var stamp = tryOptimisticRead()
        val temp = block()
        return if (validate(stamp)) temp else {
            stamp = readLock()
            try {
                block()
            } finally {
                unlockRead(stamp)
            }
        }
    }

    inner class ConcurrentMutableSetString(source: MutableSetString, val removeCountMeta: IListMetadata) : ConcurrentImmutableSetString(source), IMutableIndexMap<String>, Flushable {
        /**
         * Holds the write stamp from the rehashing event until the rehashed event releases it.
         */
        private var rehashWriteLock: kotlin.Long? = null

        init {
            // Readers are held off while the underlying set rehashes.
            source.rehashing += { _, _ -> rehashWriteLock = rehashLock.writeLock() }
            source.rehashed += { _, _ -> rehashWriteLock?.apply { rehashLock.unlockWrite(this) } }
        }

        /**
         * A hit returns without any write lock; a miss calls source.getOrAdd, not add, under the
         * write lock.
         */
        override fun getOrAdd(key: String, strategy: IGetOrAddStrategy?): Long =
                getKeyIndex(key).let {
                    if (it < 0) extendMetadataLock.writeWithGC { source.getOrAdd(key, strategy) } else it
                }

        override fun add(key: String): Long = extendMetadataLock.writeWithGC { source.add(key) }
        fun remove(index: Long) {
            extendMetadataLock.writeWithGC {
                source.remove(index)
                // The counter rises inside the same write section as the removal, so removeCount
                // matches the removals made through this wrapper.
                removeCountMeta.count += 1
            }
        }

        val removeCount get() = removeCountMeta.count

        override fun flush() {
            extendMetadataLock.writeWithGC {
                source.flush()
                // Bumping the counter's version after the source flush marks that the set's
                // persisted state changed.
                removeCountMeta.version += 1
            }
        }
    }

    fun createMutableRoaringBitmap(tagID: Int): TagMutableRoaringBitmap {
        // For a bitmap tag, the entry's list metadata serves as the serialized byte size and its
        // offset as the segment address.
        val (byteSizeMetadata, offsetMetadata) = bootList.get(tagID)
        return TagMutableRoaringBitmap(offsetMetadata, WrapArrayMetadata(byteSizeMetadata))
    }

    fun createImmutableRoaringBitmap(tagID: Int): TagImmutableRoaringBitmap {
        val (byteSizeMetadata, offsetMetadata) = bootList.get(tagID)
        // The returned copy carries the size metadata's version, so callers can compare it later
        // with getRoaringBitmapVersion.
        extendMetadataLock.readLock().withLock {
            return if (byteSizeMetadata.count > 0) TagImmutableRoaringBitmap(createNioByteBuffer(containers, offsetMetadata.offset), byteSizeMetadata.version)
            else emptyImmutableRoaringBitmap
        }
    }

    /**
     * The version rises on every TagMutableRoaringBitmap flush, so an unchanged value means a
     * cached immutable copy is current.
     */
    fun getRoaringBitmapVersion(tagID: Int): Long {
        val byteSizeMetadata = bootList.get(tagID).first
        return byteSizeMetadata.version
    }

    inner class TagMutableRoaringBitmap(val offsetMetadata: IOffsetMetadata, val byteSizeMetadata: IArrayMetadata) : MutableRoaringBitmap(), Flushable {
        init {
            // Existing content is loaded under the read lock; a length of 0 means nothing was
            // stored and the bitmap starts empty.
            extendMetadataLock.readLock().withLock {
                if (byteSizeMetadata.length > 0L)
                    deserialize(createNioByteBuffer(containers, offsetMetadata.offset))
            }
        }

        override fun flush() {
            extendMetadataLock.writeWithGC {
                // The old segment is released before a new one is allotted, so each flush rewrites
                // the whole bitmap rather than updating it in place.
                if (offsetMetadata.offset > 0)
                    containers.release(offsetMetadata.offset)
                if (isEmpty) {
                    // An empty bitmap stores no segment: length 0 and offset -1, the same state
                    // addBootItem creates.
                    byteSizeMetadata.length = 0L
                    offsetMetadata.offset = -1L
                } else {
                    // Optimizing first makes serializedSizeInBytes match what serialize then
                    // writes, so the allotted segment fits exactly.
                    runOptimize()
                    val size = serializedSizeInBytes().toLong()
                    val offset = containers.allot(size)
                    serialize(createNioByteBuffer(containers, offset))
                    byteSizeMetadata.length = size
                    offsetMetadata.offset = offset
                }
                // The version rises on both the empty and non-empty paths.
                byteSizeMetadata.version++
            }
        }
    }

    /**
     * Deserializes the buffer into its own bitmap when constructed and records the version read
     * alongside it.
     */
    class TagImmutableRoaringBitmap(buffer: ByteBuffer, val version: Long) : MutableRoaringBitmap() {
        init {
            deserialize(buffer)
        }
    }

    override fun close() {
        // Cached set wrappers are dropped first and the fields are then nulled, so the next access
        // reopens every file lazily.
        mutableSetMap.clear()
        _containers?.gc()
        _bufferProvider?.close()
        _bufferProvider = null
        _bootList = null
        _containers = null
        _heap = null
        _existExtendFile = null
    }
}
