/*
 * Keeps a growable list of MainDataSegmentInfoV2 records, each written into a fixed 14-byte slot
 * of a resizable byte buffer. add grows the list through resize, then writes through set, and get
 * builds a fresh object from its slot on every call. The count reaches the metadata only on flush.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableListMainDataSegmentInfoV2(private val metadata: IListMetadata,
                                       private val res: IDynamicByteBufferResource
) : IMutableCanSetList<MainDataSegmentInfoV2>, Flushable {
    companion object {
        const val ENTRY_BYTES = 14
    }

    private var _buffer = res.contentBuffer
    override var count = metadata.count
        private set

    override operator fun get(index: Long): MainDataSegmentInfoV2 {
        val v = MainDataSegmentInfoV2()
        v.fillFrom(_buffer, index * ENTRY_BYTES)
        return v
    }

    override fun add(value: MainDataSegmentInfoV2): Long {
        val index = count
        resize(index + 1)
        set(index, value)
        return index
    }

    override operator fun set(index: Long, value: MainDataSegmentInfoV2) {
        val position = index * ENTRY_BYTES
        value.putToBuffer(_buffer, position)
    }

    /**
     * Grows the buffer only when needed and never lowers count: on count 12, resize(10) leaves 12,
     * while on count 3 it ensures 140 bytes and sets count to 10.
     */
    fun resize(minCount: Long) {
        val minCapacity = minCount * ENTRY_BYTES
        if (_buffer.capacity < minCapacity)
            _buffer = res.resize(minCapacity)
        this.count = kotlin.math.max(count, minCount)
    }

    override fun flush() {
        metadata.count = count
    }
}
