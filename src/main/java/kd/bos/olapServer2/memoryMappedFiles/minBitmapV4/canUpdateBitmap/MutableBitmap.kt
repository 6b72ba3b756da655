/*
 * A word-addressed bitmap of 64-bit longs, stored as segments of 256 longs in a data container.
 * Those segments are found through a per-segment entry array kept in the index container at the
 * offset held by offsetMetadata. Each entry holds the segment's data offset and how many of its
 * words equal the default. A segment with no allocated storage uses the sentinel offset, and reads
 * from it return the default. set allocates and fills a segment on the first non-default write,
 * and frees it once all 256 words are default again. The written extent is kept in memory and
 * reaches countMetadata only on flush.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer

class MutableBitmap(
    indexContainer: IMutableFixedSegmentSequenceContainer,
    private val dataContainer: IMutableFixedSegmentContainer,
    offsetMetadata: IOffsetMetadata,
    private val countMetadata: IListMetadata,
    // defaultValue 为0还是1.false为0,true为1
    defaultValue: Boolean = false)
    : IMutableBitmap {

    /**
     * true becomes -1L, all 64 bits set, so a default word compares equal to a fully set long;
     * false becomes 0L.
     */
    private val defaultValue = if (defaultValue) -1L else 0L
    private val indexContainerByteBufferResource = ContainerByteBufferResource(
        indexContainer, offsetMetadata)
    private val segmentEntryArray = MutableSegmentEntryArray(indexContainerByteBufferResource)
    /**
     * Copied once at construction; set raises it and flush writes it back.
     */
    private var count = countMetadata.count
    /**
     * One-entry lookup cache; -1 means nothing is cached yet, and every code path that rewrites an
     * entry also refreshes lastGetSegment.
     */
    private var lastGetSegmentEntryIndex = -1L
    private var lastGetSegment = BitmapXSegment.invalidSegment

    // offset 281474976710655L marks a segment without allocated storage
    private fun getSegment(segmentIndex: Long): BitmapXSegment {
        var segment = this.lastGetSegment
        if (this.lastGetSegmentEntryIndex != segmentIndex) {
            val segmentEntry = segmentEntryArray[segmentIndex]
            // Unallocated entries share invalidSegment, whose entry offset is the sentinel that
            // set tests for.
            segment = if (segmentEntry.offset != 281474976710655L) {
                val buffer = dataContainer.immutableObject.getBuffer(segmentEntry.offset)
                BitmapXSegment(segmentEntry, buffer)
            } else
                BitmapXSegment.invalidSegment
            this.lastGetSegmentEntryIndex = segmentIndex
            this.lastGetSegment = segment
        }
        return segment
    }

    private fun reCalcCount(rowCount: Long): Unit {
        // Only grows, so set(3) raises it to 256 and a later set(1), passing 128, leaves it at
        // 256.
        if (rowCount > count) this.count = rowCount
    }

    fun delete(): Unit {
        // With no entries this returns before countMetadata is zeroed.
        if (segmentEntryArray.length == 0L) return

        for (element in 0L until segmentEntryArray.length) {
            val segmentEntry = segmentEntryArray[element]
            if (segmentEntry.offset != 281474976710655L)
                dataContainer.release(segmentEntry.offset)
        }
        // gc runs once, after the whole batch of releases rather than per segment.
        dataContainer.gc()

        indexContainerByteBufferResource.release()
        indexContainerByteBufferResource.gc()

        countMetadata.count = 0L
    }

    override fun flush() {
        countMetadata.count = count
    }

    private fun createAndFillSegment(segmentIndex: Long): BitmapXSegment
    {
        // The entry is written to the index before filling, and the new segment is cached so the
        // write that follows in set reuses it.
        val offset = dataContainer.allot()
        val buffer = dataContainer.immutableObject.getBuffer(offset)
        val segmentEntry = SegmentInfoEntry(offset, 255)
        this.segmentEntryArray[segmentIndex] = segmentEntry
        val segment = BitmapXSegment(segmentEntry, buffer)
        // Each byte becomes 0 or -1, so every long reads as 0L or -1L and matches defaultValue
        // until it is overwritten.
        val value = if(this.defaultValue == 0L) 0.toByte() else (-1).toByte()
        segment.fill(value)
        this.lastGetSegmentEntryIndex = segmentIndex
        this.lastGetSegment = segment
        return segment
    }

    override operator fun get(index: Long): Long {
        // 大于容量的返回默认值
        if (index * 64 > this.count) return this.defaultValue
        val segment = getSegment(index / 256)
        return segment.get(index and 0xffL, this.defaultValue)
    }

    override operator fun set(index: Long, value: Long): Unit {
        // Index 1000 gives segment 3 (1000 shr 8) and word 232 (1000 and 0xff); get's index / 256
        // gives the same segment for non-negative indexes.
        val segmentIndex = index shr 8
        var segment = getSegment(segmentIndex)

        val innerSegmentIndex = index and 0xffL
        // Writing the default into an unallocated segment stores nothing, because reads already
        // yield the default; the extent is still raised.
        if (segment.entry.offset == 281474976710655L) {
            if (value != defaultValue) {
                segment = createAndFillSegment(segmentIndex)
                segment[innerSegmentIndex] = value
            }
            reCalcCount((index + 1) * 64)
            return
        }

        val curLong = segment.get(innerSegmentIndex, this.defaultValue)

        if (value != curLong) {
            segment[innerSegmentIndex] = value

            val oldDefaultValueCount = segment.entry.defaultValueCount
            var newDefaultValueCount = oldDefaultValueCount
            // Since value differs from curLong, at most one branch fires: leaving the default
            // decrements, becoming the default increments, and a change between two non-default
            // values leaves the count unchanged.
            when {
                curLong == defaultValue -> newDefaultValueCount--
                value == defaultValue -> newDefaultValueCount++
            }

            if (oldDefaultValueCount != newDefaultValueCount)
                when (newDefaultValueCount) {
                    // Every word is now default, so the slot is freed and the entry is reset to
                    // the sentinel. The cache keeps its index but points at invalidSegment, so no
                    // later read touches the freed buffer.
                    256 -> {
                        dataContainer.release(segment.entry.offset)
                        dataContainer.gc()
                        segment = BitmapXSegment.invalidSegment
                        this.lastGetSegment = segment
                        segmentEntryArray[segmentIndex] = SegmentInfoEntry(281474976710655L,
                            255)
                    }
                    else -> updateDefaultValueCount(segment, segmentIndex, newDefaultValueCount)
                }
        }
        reCalcCount((index + 1) * 64)
    }

    /**
     * Updates both the stored entry and the cached segment's entry, so a cache hit sees the same
     * count as the index.
     */
    private fun updateDefaultValueCount(segment: BitmapXSegment, segmentIndex: Long,
                              defaultValueCount: Int) {
        val tmpSegmentInfoEntry = SegmentInfoEntry(segment.entry.offset, defaultValueCount)
        segmentEntryArray[segmentIndex] = tmpSegmentInfoEntry
        segment.entry = tmpSegmentInfoEntry
    }
}
