/*
 * Stores UUID hash-map entries as fixed 48-byte records in a dynamic byte buffer: hash code at 0,
 * next link at 8, the UUID's two halves at 16 and 24, then an offset at 32 and a count at 40.
 * addValue and updateValue write the same full record, readCore rebuilds it, and getKey reads only
 * the UUID for key comparison. getSegmentMetadata and getOffsetMetadata return live views onto the
 * count and offset fields of one record, so writes through them change the buffer directly.
 */
package kd.bos.olapServer2.memoryMappedFiles.uuidDictionary

import java.util.UUID

import kd.bos.olapServer2.memoryMappedFiles.AbstractMutableListEntry
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy

class MutableListUUIDEntry (metadata : IListMetadata, res : IDynamicByteBufferResource) :  AbstractMutableListEntry<UUIDEntry>(metadata, res)
{
    override val entryBytes : Long
        get() = 48;

    /**
     * hashcode and next come from the caller, so only bytes 16 to 47 are read here.
     */
    override fun readCore( pos : Long, hashcode : Long, next : Long) : UUIDEntry {
        val buffer = this.buffer
        val mostSigBits = buffer.getLong(pos + 16)
        val leastSigBits = buffer.getLong(pos + 24)
        val id = UUID(mostSigBits, leastSigBits)
        val offset = buffer.getLong(pos + 32)
        val count = buffer.getLong(pos + 40)
        return UUIDEntry(hashcode, next, id, offset, count);
    }

    override fun updateValue( pos : Long,  value : UUIDEntry) {
        addOrUpdateValue(pos, value);
    }

    override fun addValue( pos : Long,  value : UUIDEntry) {
        addOrUpdateValue(pos, value);
    }

    private fun addOrUpdateValue(pos : Long, value : UUIDEntry) {
        val buffer = this.buffer
        buffer.putLong(pos, value.hashCode)
        buffer.putLong(pos + 8, value.next)
        buffer.putLong(pos + 16, value.id.mostSignificantBits)
        buffer.putLong(pos + 24, value.id.leastSignificantBits)
        buffer.putLong(pos + 32, value.offset)
        buffer.putLong(pos + 40, value.count)
    }

    override val resizeStrategy: ResizeStrategy
        get() = super.resizeStrategy

    fun getKey(index : Long) : UUID  {
        val buffer : IByteBuffer = this.buffer;
        // Multiplying the record index by 48 gives its byte position, so index 3 starts at byte
        // 144.
        val pos = index * this.entryBytes;
        val mostSigBits = buffer.getLong(pos + 16);
        val leastigBits = buffer.getLong(pos + 24);
        return UUID(mostSigBits, leastigBits);
    }

    fun getSegmentMetadata(index : Long) : IListMetadata {
        return SegmentMetadata(index * this.entryBytes + 40);
    }

    fun getOffsetMetadata(index : Long) : IOffsetMetadata {
        return OffsetMetadata(index * this.entryBytes + 32);
    }

    /**
     * count reads and writes the record's field at 40; version is always 0 and ignores writes.
     */
    private inner class SegmentMetadata(val offset: Long) : IListMetadata
    {
        override var count: Long
            get() = this@MutableListUUIDEntry.buffer.getLong(this.offset)
            set(value) {
                this@MutableListUUIDEntry.buffer.putLong(this.offset, value)
            }
        override var version: Long
            get() = 0
            set(value) {}
    }

    /**
     * offset reads and writes the record's field at 32 through the buffer.
     */
    private inner class OffsetMetadata (val offsetFieldIdx: Long) : IOffsetMetadata {
        override var offset: Long
            get() = this@MutableListUUIDEntry.buffer.getLong(this.offsetFieldIdx)
            set(value) { this@MutableListUUIDEntry.buffer.putLong(this.offsetFieldIdx, value) }
    }
}
