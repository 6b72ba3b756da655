package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Reader of one compressed segment of 65536 rows. One instance is reused for every segment of its
 * type: switchSegment points it at the next segment's buffer.
 */
abstract class AbstractMinSegment {

    abstract fun switchSegment(newBuffer: IByteBuffer)

    /**
     * The value of row segmentRowIndex (0..65535) of the segment.
     */
    abstract operator fun get(segmentRowIndex: Int): Int

    /**
     * Rows startSegmentRowIndex..endSegmentRowIndex (end included) into result from destPos on.
     */
    abstract fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int)
}
