/*
 * Writes a bitmap one 256-slot segment at a time. For each update it measures the dirty slots,
 * picks whichever of four encodings needs the fewest bytes and allocates that many bytes plus a
 * type byte in the data container. It then fills the segment and appends a MinSegmentInfoEntry
 * pointing at it. The recorded validCount is the span from the first to the last dirty slot, not
 * the number of dirty slots. The companion opens the segment list metadata for a key id, adding it
 * if absent, before building the writer.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.io.Flushable
import java.util.BitSet

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.storages.CubeBigContainerResource

internal class MinMutableBitmap(
        private val segmentInfoList: IMutableList<MinSegmentInfoEntry>,
        private val container: IMutableUnFixedSegmentContainer
) : IMinMutableBitmap {

    override fun update(index: Long, values: LongArray, dirtyFlags: BitSet) {

        // index must be the first slot of a segment, e.g. 512 writes segment 2.
        require(index >= 0 && index % 256 == 0L)
        require(values.size == 256)

        statisticsAndFill(index / 256, values, dirtyFlags)
    }

    private fun statisticsAndFill(segmentIndex: Long, values: LongArray, dirtyFlags: BitSet) {
        require(values.size == 256)

        val validCount = dirtyFlags.cardinality()
        val frontEmptyCount = dirtyFlags.nextSetBit(0)
        // This is the index of the last dirty slot, so sRange spans the first to the last dirty
        // slot inclusive; dirty slots 3 and 9 give 7.
        val behindEmptyCount = dirtyFlags.previousSetBit(255)
        val sRange = behindEmptyCount - frontEmptyCount + 1

        // pick the smallest encoding for the dirty range
        val arraySize = validCount * MinInvArraySegment.EntryLength
        val bitmapSize = sRange * Long.SIZE_BYTES
        val bitCount = getBitCount(values, dirtyFlags)
        if (bitCount >= 0) {
            // Roaring costs two bytes per set bit and wins only when strictly smaller than both
            // alternatives.
            val roaringArraySize = bitCount * Short.SIZE_BYTES
            if (roaringArraySize < arraySize && roaringArraySize < bitmapSize) {
                createAndFillSegment(segmentIndex, values, dirtyFlags, MinSegmentType.RoaringArray, roaringArraySize, frontEmptyCount, sRange)
                return
            }
        }

        // Example: dirty slots 0..99 give array 900 and bitmap 800 bytes, so the inverted array is
        // tried; with 95 values equal to -1 it needs 5 * 9 = 45 bytes and is chosen.
        if (arraySize >= bitmapSize) {
            val negativeOneCount = getNegativeOneCount(dirtyFlags, values)
            val invArraySize = (sRange - negativeOneCount) * MinInvArraySegment.EntryLength
            if (invArraySize < bitmapSize) {
                createAndFillSegment(segmentIndex, values, dirtyFlags, MinSegmentType.MinInvArray, invArraySize, frontEmptyCount, sRange)
                return
            }

            createAndFillSegment(segmentIndex, values, dirtyFlags, MinSegmentType.MinBitmap, bitmapSize, frontEmptyCount, sRange)
        } else {
            createAndFillSegment(segmentIndex, values, dirtyFlags, MinSegmentType.MinArray, arraySize, frontEmptyCount, sRange)
        }
    }

    private fun getBitCount(values: LongArray, dirtyFlags: BitSet): Int {
        var bitCount = 0
        var dn1 = dirtyFlags.nextSetBit(0)
        while (dn1 >= 0) {
            bitCount += values[dn1].countOneBits()
            dn1 = dirtyFlags.nextSetBit(dn1 + 1)
            // Stops early once the count passes 256 set bits, which the caller treats as roaring
            // not applicable.
            if (bitCount > 256) {
                return -1
            }
        }

        return bitCount
    }

    private fun getNegativeOneCount(dirtyFlags: BitSet, values: LongArray): Int {
        var negativeOneCount = 0
        var dn = dirtyFlags.nextSetBit(0)
        while (dn >= 0) {
            if (values[dn] == -1L)
                ++negativeOneCount

            dn = dirtyFlags.nextSetBit(dn + 1)
        }
        return negativeOneCount
    }

    private fun createAndFillSegment(segmentIndex: Long, values: LongArray, dirtyFlags: BitSet, type: MinSegmentType, bufferSize: Int, frontEmptyCount: Int, validCount: Int) {
        // The extra byte holds the type tag, which MinInvArraySegment writes at position 0.
        val offset = container.allot(bufferSize + 1L)
        val buffer = container.immutableObject.getBuffer(offset)
        val segment = when (type) {
            MinSegmentType.MinBitmap -> MinBitmapSegment(buffer, frontEmptyCount, validCount)
            MinSegmentType.MinArray -> MinArraySegment(buffer, frontEmptyCount, validCount)
            MinSegmentType.MinInvArray -> MinInvArraySegment(buffer, frontEmptyCount, validCount)
            MinSegmentType.RoaringArray -> RoaringArraySegment(buffer, frontEmptyCount, validCount)
            else -> throw NotSupportedException()
        }
        // The segment is filled before its entry is added, so the entry is only recorded once its
        // data is written.
        segment.fill(values, dirtyFlags)

        segmentInfoList.add(MinSegmentInfoEntry(segmentIndex, frontEmptyCount, validCount, offset))

        (segmentInfoList as? Flushable)?.flush()
    }

    companion object {
        fun create(resource: CubeBigContainerResource, member: Member): IMinMutableBitmap = create(resource, with(Member) { member.indexKeyId })

        /**
         * getOrAddMetadata creates the list metadata when it is absent, unlike the read side's
         * tryGetMetadata.
         */
        fun create(resource: CubeBigContainerResource, id: Long): IMinMutableBitmap {
            val (listMetadata, offsetMetadata) = resource.longMap.getOrAddMetadata(id)
            val res = ContainerByteBufferResource(resource.indexKeyContainer, offsetMetadata)
            val segmentInfoList = MutableListSegmentInfo(listMetadata, res)
            return MinMutableBitmap(segmentInfoList, resource.indexDataContainer)
        }
    }
}
