/*
 * Gives read access to a list of segment infos stored as fixed 12-byte entries in ascending
 * segment index. The two getters read one field of entry innerIndex, and getRealIndex
 * binary-searches the index fields to map a segment index to an inner index.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Reads the 12-byte entries that MutableListSegmentInfo writes: a 4-byte segment index, then the
 * 8-byte segment info. The count is the one metadata holds when the list is opened.
 */
internal class ImmutableListSegmentInfo(metadata: IListMetadata, res: IDynamicByteBufferResource) : IImmutableListSegmentInfo {

    private val _count: Long = metadata.count
    private val _buffer: IByteBuffer = res.contentBuffer

    override fun getCount(): Long = _count

    override fun getSegmentIndex(innerIndex: Long): Long {
        require(innerIndex in 0 until _count)
        // Entry i starts at byte i * 12. For example, inner index 3 reads its segment index at
        // byte 36 and its info at byte 40.
        return _buffer.getInt(innerIndex * entryBytes).toLong()
    }

    override fun getSegmentInfo(innerIndex: Long): Long {
        require(innerIndex in 0 until _count)
        return _buffer.getLong(innerIndex * entryBytes + 4)
    }

    override fun getRealIndex(segmentIndex: Long): Long {
        var low = 0L
        var high = _count - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val key = _buffer.getInt(mid * entryBytes).toLong()
            if (key < segmentIndex) low = mid + 1
            else if (key > segmentIndex) high = mid - 1
            else return mid
        }
        // low is the insertion point. For keys 2, 5, 9 and a search for 6, low ends at 2 and the
        // result is -3. An empty list gives -1.
        return -low - 1
    }

    companion object {
        private const val entryBytes = 12L
    }
}
