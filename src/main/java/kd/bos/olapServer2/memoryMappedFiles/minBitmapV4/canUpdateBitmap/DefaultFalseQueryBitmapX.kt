/*
 * Read-side bitmap for storage that reads as false wherever no segment is allocated. Long values
 * come from a MutableBitmap built with the false flag, while a MutableSegmentEntryArray over the
 * same index container lets the scanner skip unallocated 256-long segments. Both readers are
 * created once at construction and shared by every scanner.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer

class DefaultFalseQueryBitmapX(
    indexContainer: IMutableFixedSegmentSequenceContainer,
    dataContainer: IMutableFixedSegmentContainer,
    offsetMetadata: IOffsetMetadata,
    countMetadata: IListMetadata
) : IQueryBitmap {
    private val indexContainerByteBufferResource =
        ContainerByteBufferResource(indexContainer, offsetMetadata)
    private val segmentEntryArray = MutableSegmentEntryArray(indexContainerByteBufferResource)
    private val iMutableBitmap: IImmutableBitmap = MutableBitmap(indexContainer, dataContainer, offsetMetadata, countMetadata, false)
    /**
     * Snapshot of the bit count taken at construction; the zero check and the scanner's
     * last-segment bound both use it.
     */
    private val count = countMetadata.count
    override val indexScanner: IIndexScanner
        get() {
            // A fresh scanner on each access; it holds no state of its own.
            val res = BitmapXIndexScanner()
            return res
        }

    override fun afterValueIsZero(start: Long): Boolean {
        // Only longs below the count's long length are checked, so a start at or past it returns
        // true.
        val bitCountToLongCount = bitCountToLongCount(count)
        for (i in start until bitCountToLongCount) {
            if (get(i) != 0L) {
                return false;
            }
        }
        return true
    }

    override fun get(index: Long): Long {
        return iMutableBitmap.get(index)
    }

    inner class BitmapXIndexScanner : IIndexScanner {
        override fun isEmptyValue(index: Long): Boolean {
            val segmentIndex = (index /256) //索引处于第几个块
            val segmentInfoEntry = segmentEntryArray[segmentIndex]
            return (segmentInfoEntry.offset == 0xFFFFFFFFFFFFL)
        }

        override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
            val segmentIndex = (index / 256)
            var zeroCount = 0L
            // Last segment to visit: each segment covers 16384 bits, so a count of 40000 gives 2,
            // and segments up to 2 inclusive are read.
            val segmentCount = this@DefaultFalseQueryBitmapX.count / 16384
            for (i in segmentIndex..segmentCount) {
                val segmentInfoEntry = segmentEntryArray[i]
                if (segmentInfoEntry.offset != 0xFFFFFFFFFFFFL) {
                    // The result is in longs, e.g. two unallocated segments before an allocated
                    // one give 512.
                    return zeroCount * 256
                }
                zeroCount++
            }
            return zeroCount * 256 //全0
        }

        override fun getNextValidCount(index: Long, minValidCount: Long): Long {
            val segmentIndex = (index / 256)
            var validCount = 0L
            val segmentCount = this@DefaultFalseQueryBitmapX.count / 16384
            // Unlike the empty count, every allocated segment in the range is counted, not only a
            // leading run.
            for (i in segmentIndex..segmentCount) {
                val segmentInfoEntry = segmentEntryArray[i]
                if (segmentInfoEntry.offset != 0xFFFFFFFFFFFFL) {
                    validCount++
                }
            }
            return validCount * 256
        }
    }
}
