/*
 * Read-side bitmap whose long values come from a MutableBitmap built with the true flag; its
 * scanner is VirtualQueryBitmap.AlwaysValidIndexScanner. The zero check reads the data directly
 * instead of consulting segment entries.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.VirtualQueryBitmap

class DefaultTrueQueryBitmapX(
    indexContainer: IMutableFixedSegmentSequenceContainer,
    dataContainer: IMutableFixedSegmentContainer,
    offsetMetadata: IOffsetMetadata,
    countMetadata: IListMetadata
) :IQueryBitmap{
    private val iMutableBitmap = MutableBitmap(indexContainer, dataContainer, offsetMetadata, countMetadata,true)
    private val count = countMetadata.count
    override val indexScanner: IIndexScanner
       get() = VirtualQueryBitmap.AlwaysValidIndexScanner

    override fun afterValueIsZero(start: Long): Boolean {
        val bitCount = count
        // An empty bitmap is reported as not all-zero.
        if (bitCount == 0L) {
            return false
        }
        // Full longs are checked as whole words and the partial tail bit by bit: a count of 130
        // checks longs start..1, then bits 128 and 129.
        val divValue: Long = bitCount  / 64
        val modValue =  bitCount  % 64

        for (element in start until divValue) {
            if (iMutableBitmap.get(element) != 0L) {
                return false
            }
        }
        if (modValue != 0L) {
            val bitList = MutableListBoolean(iMutableBitmap)
            // The tail check begins at the first bit of the partial long, whatever start is.
            val startBit = bitCount - modValue;
            for (bitIndex in startBit until bitCount){
                if (bitList.get(bitIndex)){
                    return false
                }
            }
        }
        return true
    }

    override fun get(index: Long): Long {
        return iMutableBitmap.get(index)
    }
}
