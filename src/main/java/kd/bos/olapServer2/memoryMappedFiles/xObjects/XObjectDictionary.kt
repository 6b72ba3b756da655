/*
 * Keeps a persistent chained hash table that maps object id and field id pairs to values. The
 * buckets array holds the index of each chain's first entry, each entry links to the next by
 * index, and each value sits in a heap reached through its entry row's long slot. Removed rows get
 * object id -1 and are threaded onto a free list whose head lives in the entries metadata, and add
 * reuses those rows before growing. Changes set a dirty flag, and flush clears it after bumping
 * the change version and flushing each part that is Flushable.
 */
package kd.bos.olapServer2.memoryMappedFiles.xObjects

import java.io.Flushable

import kd.bos.olapServer2.collections.HashHelpers
import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.EncodingVersion
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IEncoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IMutableHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableBigHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListAny
import kd.bos.olapServer2.memoryMappedFiles.rowIndex4Ints.MutableArrayLong4Int

class XObjectDictionary(
    private val buckets: IMutableArrayLong,
    private val entriesMetadata: XObjectEntryMetadata,
    entriesRes: IDynamicByteBufferResource,
    heap: IMutableHeapByteContainer, // reference to metaH
    encoding: IEncoding = Encoding(EncodingVersion.V2)
) : Flushable {

    private val entries: MutableListXObjectEntry
    private val valueList: MutableCanSetListAny
    private var _dirty: Boolean = false

    init {
        entries = MutableListXObjectEntry(entriesMetadata, entriesRes)
        // The value list reads and writes its handles through the entries' long view, so a value
        // and its entry always share a row index.
        valueList = MutableCanSetListAny(entries.createListLong(), heap, encoding)
    }

    /**
     * Creates the bucket array lazily on the first add; -1 marks an empty bucket.
     */
    private fun initialize() {
        val newSize = HashHelpers.getPrime(0)
        buckets.resize(newSize)
        buckets.fill(-1L)
    }

    private fun resize() {
        val currentCount = buckets.length
        val newSize = HashHelpers.expandPrime4Long(currentCount)
        buckets.resize(newSize)
        buckets.fill(-1L)

        val count = entries.count
        // Chains are rebuilt from scratch by pushing each live entry onto the head of its new
        // bucket, so each chain ends up in descending index order. Freed rows are skipped and stay
        // on the free list.
        for (entryIndex in 0 until count) {
            val entry = entries[entryIndex]
            val objectId = entry.objectId
            if (objectId != -1) {
                // Masking keeps the hash non-negative for negative ids: -5 becomes 2147483643,
                // which lands in bucket 4 when there are 7 buckets.
                val hash = objectId and 0x7FFFFFFF // clear the sign bit
                val bucket = hash % newSize
                entries.setEntryNext(entryIndex, buckets[bucket])
                buckets[bucket] = entryIndex
            }
        }
    }

    /**
     * Reserves count new field ids and returns them. For example, with lastCustomFieldId 10 and
     * count 3 it returns 10 until 13 and leaves 13 as the next free id. A negative count throws.
     */
    fun incrementFieldId(count: Int): IntProgression =
        when {
            count == 0 -> IntRange.EMPTY
            count > 0 ->
                entriesMetadata.run {
                    lastCustomFieldId.let {
                        lastCustomFieldId += count
                        _dirty = true
                        return it until lastCustomFieldId
                    }
                }
            else -> throw IllegalArgumentException("Failed requirement.")
        }

    /**
     * Works the same way as incrementFieldId, but for object ids.
     */
    fun incrementXObjectId(count: Int): IntProgression =
        when {
            count == 0 -> IntRange.EMPTY
            count > 0 ->
                entriesMetadata.run {
                    lastObjectId.let {
                        lastObjectId += count
                        _dirty = true
                        return it until lastObjectId
                    }
                }
            else -> throw IllegalArgumentException("Failed requirement.")
        }

    /**
     * Special ids grow downward: with lastSpecialId -10 and count 2 it returns -10 downTo -11 and
     * leaves -12 as the next one.
     */
    fun decrementSpecialId(count: Int): IntProgression =
        when {
            count == 0 -> IntRange.EMPTY
            count > 0 ->
                entriesMetadata.run {
                    lastSpecialId.let {
                        lastSpecialId -= count
                        _dirty = true
                        return it downTo (lastSpecialId + 1)
                    }
                }
            else -> throw IllegalArgumentException("Failed requirement.")
        }

    fun add(objectId: Int, fieldId: Int, value: Any?) {
        val bucketsLength = buckets.length
        if (bucketsLength == 0L) initialize()

        var targetBucket = (objectId and 0x7FFFFFFF) % buckets.length

        // A freed row is reused first. Its next field holds the following free row, so that is
        // read before the row is overwritten. This path never triggers a resize.
        if (entriesMetadata.freeListHead >= 0) {
            val index = entriesMetadata.freeListHead
            entriesMetadata.freeListHead = entries[index].next
            entries[index] = XObjectEntry(objectId, fieldId, buckets[targetBucket])
            valueList[index] = value
            buckets[targetBucket] = index
        } else {
            val index = entries.count
            // Grows once the entry count reaches twice the bucket count. With 7 buckets, the add
            // at index 14 resizes first, and the target bucket is then recomputed for the new
            // length.
            if (index ushr 1 >= buckets.length) {
                resize()
                targetBucket = (objectId and 0x7FFFFFFF) % buckets.length
            }
            // The entry must be added before the value, because the value list writes into the
            // last existing row; the require checks that both calls report the same index.
            require(entries.add(XObjectEntry(objectId, fieldId, buckets[targetBucket])) ==
                    valueList.add(value))
            buckets[targetBucket] = index
        }

        _dirty = true
    }

    fun update(index: Long, value: Any) {
        valueList[index] = value
        _dirty = true
    }

    /**
     * Walks the entry's bucket chain while remembering the previous node, unlinks the entry,
     * clears its value, marks the row freed and pushes it onto the free list. Returns false when
     * the index is not on the chain of its object id's bucket.
     */
    fun remove(index: Long): Boolean {
        var removeSuccess = false

        val removeEntry = entries[index]
        val targetBucket = (removeEntry.objectId and 0x7FFFFFFF) % buckets.length
        var last = -1L

        var i = buckets[targetBucket]
        while (i >= 0) {
            if (i != index) {
                last = i
                i = entries[i].next
            } else {
                if (last < 0) {
                    buckets[targetBucket] = entries[i].next
                } else {
                    entries.setEntryNext(last, entries[i].next)
                }
                valueList[index] = null
                entries[i] = XObjectEntry(-1, -1, entriesMetadata.freeListHead)
                entriesMetadata.freeListHead = i
                removeSuccess = true
                break
            }
        }

        if (removeSuccess) _dirty = true
        return removeSuccess
    }

    fun createEntryIterator(objectId: Int, fieldId: Int): IEntryIterator =
        EntryIteratorByObjectIdAndFieldId(objectId, fieldId)

    fun createEntryIterator(objectId: Int): IEntryIterator =
        EntryIteratorByObjectId(objectId)

    fun createEntryIterator(): IEntryIterator =
        AllFieldValuesEntryIterator()

    private abstract inner class LinkedEntryIterator(matchObjectId: Int) : IEntryIterator {

        // Iteration starts at the head of the bucket for the object id. Because -1 marks freed
        // rows, an id of -1 yields nothing, and so does a dictionary that has no buckets yet.
        private var index: Long = when {
            buckets.length == 0L || matchObjectId == -1 -> -1L
            else -> {
                val targetBucket = (matchObjectId and 0x7FFFFFFF) % buckets.length
                buckets[targetBucket]
            }
        }

        // The chain head is parked in the next field so that the first call to next moves onto it.
        private val entry = XObjectEntry(-1, -1, index)

        override val entryIndex
            get() = index

        // Follows the chain and stops at the first entry that matches. A bucket chain mixes every
        // object id that hashes to it, so match does the filtering.
        override fun next(): Boolean {
            index = entry.next
            while (index >= 0) {
                entries.fill(index, entry)
                if (match()) return true
                index = entry.next
            }
            return false
        }

        abstract fun match(): Boolean

        override val objectId
            get() = entry.objectId

        override val fieldId
            get() = entry.fieldId

        // Meaningful only after next has returned true.
        override val value
            get() = valueList[index]
    }

    private inner class EntryIteratorByObjectId(private val matchObjectId: Int)
        : LinkedEntryIterator(matchObjectId) {

        override fun match() = objectId == matchObjectId
    }

    private inner class EntryIteratorByObjectIdAndFieldId(
        private val matchObjectId: Int,
        private val matchFieldId: Int
    ) : LinkedEntryIterator(matchObjectId) {

        override fun match() = objectId == matchObjectId && fieldId == matchFieldId
    }

    private inner class AllFieldValuesEntryIterator : IEntryIterator {
        private var index = -1L
        private val entry = XObjectEntry(-1, -1, -1L)
        /**
         * The row count is captured once, so rows added after the iterator is created are not
         * visited.
         */
        private val size = entries.count

        override val entryIndex
            get() = index

        override fun next(): Boolean {
            index++
            while (index < size) {
                entries.fill(index, entry)
                // Skips freed rows, which carry object id -1.
                if (entry.objectId != -1) return true
                index++
            }
            return false
        }

        override val objectId
            get() = entry.objectId

        override val fieldId
            get() = entry.fieldId

        override val value
            get() = valueList[index]
    }

    interface IEntryIterator : IIterator {
        val entryIndex: Long
        val objectId: Int
        val fieldId: Int
        val value: Any?
    }

    var metadataVersion: Version
        get() = entriesMetadata.metadataVersion
        set(value) {
            entriesMetadata.metadataVersion = value
        }

    var changeVersion: Long
        get() = entriesMetadata.version
        set(value) { entriesMetadata.version = value }

    override fun flush() {
        if (_dirty) {
            // The change version is bumped here only when the entries list does not already report
            // itself dirty.
            if (!entries.dirty) entriesMetadata.run { version++ }
            (buckets as? Flushable)?.flush()
            (entries as? Flushable)?.flush()
            (valueList as? Flushable)?.flush()
            _dirty = false
        }
    }

    val size
        get() = entries.count

    val lastObjectId
        get() = entriesMetadata.lastObjectId

    companion object {

        /**
         * Opens the bucket and entry resources with the given read-only flag and builds their
         * metadata from the head buffers. The heap container call takes no such flag.
         */
        fun create(provider: IByteBufferProvider, isReadonly: Boolean): XObjectDictionary {
            val bucketsResource = provider.create("cube.metaB2", isReadonly)
            val bucketsBuilder = HeadFieldCollectionBuilder.build("Examplesoft Shrek OLAP Metadata Buckets")
            val bucketsHeadItems = ArrayMetadata.ArrayHeadFieldCollection(bucketsBuilder)
            val bucketsHeadBuffer = bucketsResource.open(bucketsHeadItems)
            val bucketsMetadata = ArrayMetadata(bucketsHeadBuffer, bucketsHeadItems)
            val buckets = MutableArrayLong4Int(bucketsMetadata, bucketsResource)

            val entriesResource = provider.create("cube.metaE2", isReadonly)
            val entriesHeadBuffer = entriesResource.open(XObjectEntryMetadata.xObjectEntityHeadItems)
            val entriesMetadata = XObjectEntryMetadata(entriesHeadBuffer)

            val heapByte = MutableBigHeapByteContainer.createContainer(provider,
                rootPath = "", prefix = "cube", extension = "metaH2",
                directGC = true, usingMemory = false, fileType = META_HEAP_FILE_TYPE)

            return XObjectDictionary(buckets, entriesMetadata, entriesResource, heapByte)
        }

        private const val META_HEAP_FILE_TYPE = "Examplesoft Shrek OLAP Metadata Heap Byte"
    }
}
