/*
 * Packs a growable list of booleans into 64-bit words in a resizable buffer, one bit per index.
 * set grows the buffer so that it covers the needed word. get treats any index beyond the stored
 * words as false. The word count is held in memory and persisted to the metadata on flush.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.collections.IMutableListBoolean
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * 支持大小动态改变的IMutableListBoolean实现，供无bitmap时，扫描不为零的值使用。
 *
 * 不对索引是否超出做检查，请确保读写范围正确。
 */
open class MutableListUnBitmapSegmentInfo(
        private val longCountMetadata: IListMetadata,
        private val res: IDynamicByteBufferResource) : IMutableListBoolean {
    private var _buffer = res.contentBuffer
    private var _longCount: Long = longCountMetadata.count

    override fun set(index: Long, value: Boolean) {
        // Splits the index into a word number and a bit within it; index 130 gives word 2, bit 2.
        val longIndex = index shr 6
        val bitIndex = index and 0b111111
        // Asks for just enough bytes to hold the target word, then rereads the buffer and derives
        // the word count from its actual capacity, which may be larger than requested.
        if (_longCount < longIndex + 1) {
            res.resize((longIndex + 1) shl 3)
            _buffer = res.contentBuffer
            _longCount = _buffer.capacity shr 3
        }

        val byteIndex = longIndex shl 3
        if (value) {
            _buffer.putLong(byteIndex, setTrue(_buffer.getLong(byteIndex), bitIndex.toInt()))
        } else {
            _buffer.putLong(byteIndex, setFalse(_buffer.getLong(byteIndex), bitIndex.toInt()))
        }
    }

    override fun get(index: Long): Boolean {
        val longIndex = index shr 6
        // Words beyond the stored range read as false without growing the buffer.
        if (longIndex >= _longCount)
            return false

        val bitIndex = index and 0b111111
        return getLong(longIndex).getBit(bitIndex.toInt())
    }

    /**
     * Returns a whole raw word; UnBitmapIndexScanner uses it to test 64 bits at once.
     */
    fun getLong(longIndex: Long): Long {
        val byteIndex = longIndex shl 3
        return _buffer.getLong(byteIndex)
    }

    override fun flush() {
        longCountMetadata.count = _longCount
    }

    override fun close() {

    }
}
