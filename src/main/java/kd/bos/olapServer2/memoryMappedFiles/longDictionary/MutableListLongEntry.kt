/*
 * Stores LongEntry records as fixed 32-byte slots in a dynamic byte buffer, with the hash code at
 * byte 0, the next link at 8, the offset at 16 and the count at 24. Adding and updating write the
 * same four longs in place. getSegmentMetadata and getOffsetMetadata return live views over the
 * count and offset fields of one slot. Setting those views writes straight into the buffer, not
 * into a LongEntry object.
 */
package kd.bos.olapServer2.memoryMappedFiles.longDictionary

import kd.bos.olapServer2.memoryMappedFiles.AbstractMutableListEntry
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata

internal class MutableListLongEntry(metadata: IListMetadata,res: IDynamicByteBufferResource) : AbstractMutableListEntry<LongEntry>(metadata,res)
{
    /**
     * Four 8-byte longs per entry, so slot i starts at byte i * 32.
     */
    override val entryBytes: Long get() = 32L

    override fun readCore(pos: Long,hashcode:Long,next:Long): LongEntry
    {
        //hashcode,next
        //offset,count
        val buffer = this.buffer
        val offset = buffer.getLong(pos+16)
        val count = buffer.getLong(pos+24)
        return LongEntry(hashcode, next,offset, count)
    }

    override fun updateValue(pos: Long, value: LongEntry) {
        addOrUpdateValue(pos,value)
    }

    override fun addValue(pos: Long, value: LongEntry){
        addOrUpdateValue(pos,value)
    }

    private fun addOrUpdateValue(pos: Long, value: LongEntry){
        val buffer = this.buffer
        buffer.putLong(pos,value.hashCode)
        buffer.putLong(pos+8,value.next)
        buffer.putLong(pos+16,value.offset)
        buffer.putLong(pos+24,value.count)
    }

    fun getKey(index:Long): Long {
        val buffer = this.buffer
        // Returns the stored hash code, which MutableMapLong requires to equal the key.
        val pos = index * entryBytes
        return buffer.getLong(pos)
    }

    fun getSegmentMetadata(index:Long): IListMetadata {
        // Points at the count field; for example, index 2 gives byte 2 * 32 + 24 = 88.
        return SegmentMetadata(index * entryBytes + 24)
    }

    fun getOffsetMetadata(index:Long): IOffsetMetadata {
        // Points at the offset field; for example, index 2 gives byte 2 * 32 + 16 = 80.
        return OffsetMetadata(index * entryBytes + 16)
    }

    private inner class SegmentMetadata(val offset:Long): IListMetadata
    {
        override var count : Long
            get() = buffer.getLong(offset)
            set(value)  {
                buffer.putLong(offset,value)
            }

        override var version : Long
            get() = 0
            set(value)  {
            }
    }

    private inner class OffsetMetadata(private val offsetFieldIdx:Long): IOffsetMetadata
    {
        override var offset : Long
            get() = buffer.getLong(offsetFieldIdx)
            set(value)  {
                buffer.putLong(offsetFieldIdx,value)
            }
    }
}
