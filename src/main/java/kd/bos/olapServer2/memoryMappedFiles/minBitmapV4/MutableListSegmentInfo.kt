/*
 * Appends and reads fixed 12-byte MinSegmentInfoEntry records by position (index * 12) in a
 * resizable buffer resource. The count is kept in memory while entries are added and is written
 * back to the metadata only by flush. Entries added before flush are therefore not counted in the
 * metadata until flush is called.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableListSegmentInfo(private val metadata: IListMetadata, private val res: IDynamicByteBufferResource) : IMutableList<MinSegmentInfoEntry>, Flushable {
    private var _buffer = res.contentBuffer
    private var _count: Long = metadata.count

    companion object {
        private const val entryBytes = 12
    }

    override fun get(index: Long): MinSegmentInfoEntry {
        // Only indices below the in-memory count are readable, so entries added but not yet
        // flushed can still be read.
        require(index in 0 until _count)
        val position = index * entryBytes
        val entry = MinSegmentInfoEntry()
        entry.fillFrom(_buffer, position)
        return entry
    }

    override fun add(value: MinSegmentInfoEntry): Long {
        val index = _count
        val minCapacity = (index + 1) * entryBytes
        // Grows only when the next record would not fit. Below 16384 bytes it grows to exactly the
        // needed size; from 16384 on it adds a further 16380 bytes, so needing 16392 bytes yields
        // 32772.
        if (_buffer.capacity < minCapacity) {
            // The buffer returned by resize replaces the old one, which must not be used
            // afterwards.
            _buffer = res.resize(getNextCapacity(minCapacity))
        }
        val position = index * entryBytes
        value.putToBuffer(_buffer, position)

        _count++
        return index
    }

    override val count: Long
        get() = _count

    override fun flush() {
        metadata.count = _count
    }

    // The growth step (16384 - 4) is a multiple of entryBytes.
    private fun getNextCapacity(minCapacity: Long): Long {
        return if (minCapacity < 16384L)
            minCapacity
        else
            minCapacity + 16384L - 4
    }
}
