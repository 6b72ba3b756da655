package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Entries of a hash set whose key is kept in the entry's own row.
 */
abstract class AbstractMutableListEntryInRow<TKey, TEntry : HashMapEntry>(metadata: IListMetadata, res: IDynamicByteBufferResource)
    : AbstractMutableListEntry<TEntry>(metadata, res) {

    /**
     * The key of the entry at index.
     */
    abstract fun getValue(index: Long): TKey

    /**
     * A new entry for key, not yet added.
     */
    abstract fun createEntry(key: TKey, hashcode: Long, next: Long): TEntry
}
