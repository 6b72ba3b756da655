/*
 * Wraps one 2048-byte block of 256 longs, addressed by position inside the segment, together with
 * its SegmentInfoEntry. Reads return a caller-supplied default when the entry's offset is the
 * 48-bit all-ones value.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * 位图数组按索引均等分段存储，每段256个Long，2048字节。
 */
class BitmapXSegment(
    var entry: SegmentInfoEntry, private val buffer: IByteBuffer
) {
    init {
        // Only the shared empty buffer or a full block of 256 longs of 8 bytes each is accepted.
        require(buffer === EmptyByteBuffer || buffer.capacity == 2048L)
    }

    companion object{
        const val SEGMENT_LONG_COUNT = 256
        val invalidSegment = BitmapXSegment(SegmentInfoEntry.default,EmptyByteBuffer)
    }
    fun fill(value:Byte){
        buffer.fill(0,buffer.capacity,value)
    }

    operator fun get(innerSegmentIndex: Long,defaultValue:Long):Long{
        require(innerSegmentIndex in 0 until SEGMENT_LONG_COUNT)
        return if (entry.offset == 0xFFFFFFFFFFFFL){
            // 未分配数据块，返回默认值
            defaultValue
        }else {
            // Long i sits at byte i shl 3, e.g. index 5 at byte 40.
            buffer.getLong(innerSegmentIndex shl 3)
        }

    }

    operator fun set(innerSegmentIndex: Long, value: Long) {
        require(innerSegmentIndex in 0 until SEGMENT_LONG_COUNT)
        val offset = innerSegmentIndex shl 3
        buffer.putLong(offset,value)
    }
}
