package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Hash map entries of two longs, hashcode and next; the keys are kept in another list under the
 * same index.
 */
class MutableListEntry(metadata: IListMetadata, res: IDynamicByteBufferResource) : AbstractMutableListEntry<HashMapEntry>(metadata, res) {

    override val entryBytes: Long
        get() = 16

    override fun readCore(pos: Long, hashcode: Long, next: Long): HashMapEntry {
        return HashMapEntry(hashcode, next)
    }

    override fun addValue(pos: Long, value: HashMapEntry) {
        buffer.putLong(pos, value.hashCode)
        buffer.putLong(pos + 8, value.next)
    }

    override fun updateValue(pos: Long, value: HashMapEntry) {
        addValue(pos, value)
    }
}
