/*
 * Maps UUIDs to records in MutableListUUIDEntry, hashing by the XOR of the UUID's two 64-bit
 * halves and comparing both halves for equality. Lookups return the metadata views of the matching
 * record, so callers read and update its count and offset in place. getOrAddMetadata creates a
 * record with offset -1 and count 0 when the UUID is new.
 */
package kd.bos.olapServer2.memoryMappedFiles.uuidDictionary

import java.util.UUID

import kd.bos.olapServer2.collections.AbstractMutableMap
import kd.bos.olapServer2.collections.IAddEntryFunction
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata

class MutableMapUUID(buckets: IMutableArrayLong, private val entries : MutableListUUIDEntry) : AbstractMutableMap<UUID, UUIDEntry>(buckets, entries as IMutableListHashMapEntry<UUIDEntry>, UUIDEqualityComparer)
{
    private object UUIDEqualityComparer : IEqualityComparer<UUID> {
        override fun equals(x: UUID, y: UUID) : Boolean {
            return x.mostSignificantBits == y.mostSignificantBits && x.leastSignificantBits == y.leastSignificantBits;
        }

        override fun getHashCode(obj: UUID): Long {
            return obj.mostSignificantBits xor obj.leastSignificantBits;
        }
    }
    /**
     * Compares against the key stored in the record at index, read straight from the buffer.
     */
    override fun equalsKey(index: Long, key: UUID): Boolean {
        return key == this.entries.getKey(index);
    }
    private inner class AddEntryFunction : IAddEntryFunction<UUID> {
        override fun invoke(key: UUID, hashcode: Long, next: Long): Long {
            return this@MutableMapUUID.entries.add(UUIDEntry(hashcode, next, key, -1, 0));
        }

    }
    private val _addEntryFunction: AddEntryFunction = AddEntryFunction();

    fun getOrAddMetadata(id: UUID): Pair<IListMetadata,IOffsetMetadata> {
        val index = this.getOrAdd(id, this._addEntryFunction);
        // A negative result from getOrAdd is mapped back as -index - 1, so -1 becomes 0 and -6
        // becomes 5.
        val realIndex = if (index < 0) (-index - 1) else index;
        return Pair(this.entries.getSegmentMetadata(realIndex), this.entries.getOffsetMetadata(realIndex));
    }

    fun tryGetMetadata(uuid : UUID) :  Pair<IListMetadata, IOffsetMetadata>?
    {
        val index = this.getKeyIndex(uuid);
        // A negative index is treated as absent and yields null.
        return if(index < 0) null else Pair(this.entries.getSegmentMetadata(index), this.entries.getOffsetMetadata(index));
    }
}
