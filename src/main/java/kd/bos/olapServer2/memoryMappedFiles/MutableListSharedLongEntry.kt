/*
 * Stores long keys as 16-byte hash-map entries holding only the hashcode and the next link. The
 * key itself serves as the hashcode, so no separate value field is stored. Entries cannot be
 * changed once added.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableListSharedLongEntry(metadata: IListMetadata, res: IDynamicByteBufferResource) : AbstractMutableListEntryInRow<Long, HashMapEntry>(metadata, res) {

    override val entryBytes: Long
        get() = 8 + 8

    override fun readCore(pos: Long, hashcode: Long, next: Long): HashMapEntry {
        return HashMapEntry(hashcode, next)
    }

    override fun getValue(index: Long): Long {
        // Hashcode is value.
        return buffer.getLong(index * entryBytes)
    }

    override fun createEntry(key: Long, hashcode: Long, next: Long): HashMapEntry {
        // The key must equal its hashcode, because getValue returns the stored hashcode as the
        // value.
        require(key == hashcode)
        return HashMapEntry(hashcode, next)
    }

    override fun addValue(pos: Long, value: HashMapEntry) {
        buffer.putLong(pos, value.hashCode)
        buffer.putLong(pos + 8, value.next)
    }

    override fun updateValue(pos: Long, value: HashMapEntry) {
        throw NotSupportedException()
    }
}
