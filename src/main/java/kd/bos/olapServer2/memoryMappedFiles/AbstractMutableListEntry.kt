package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Hash map entries stored one per row: every row starts with the hashcode (8 bytes) and the next
 * index (8 bytes); subclasses read and write the rest of the row.
 */
abstract class AbstractMutableListEntry<TEntry : HashMapEntry>(metadata: IListMetadata, res: IDynamicByteBufferResource)
    : AbstractMutableList<TEntry>(metadata, res), IMutableListHashMapEntry<TEntry> {

    /**
     * Builds the entry of the row at pos from its hashcode and next index.
     */
    protected abstract fun readCore(pos: Long, hashcode: Long, next: Long): TEntry

    override fun readValue(pos: Long): TEntry {
        return readCore(pos, buffer.getLong(pos), buffer.getLong(pos + 8))
    }

    override fun getEntryHashcode(index: Long): Long {
        return buffer.getLong(index * entryBytes)
    }

    override fun getEntryNext(index: Long): Long {
        return buffer.getLong(index * entryBytes + 8)
    }

    override fun setEntryNext(index: Long, next: Long) {
        buffer.putLong(index * entryBytes + 8, next)
    }
}
