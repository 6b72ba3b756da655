/*
 * Guards a MutableMapUUID of per-UUID list and offset metadata with a fair read-write lock.
 * Lookups run concurrently, while additions are serialized and flushed to disk straight away.
 */
package kd.bos.olapServer2.storages

import java.io.Flushable
import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.IUUIDMapMetadata
import kd.bos.olapServer2.memoryMappedFiles.uuidDictionary.MutableMapUUID

import kotlin.Pair
import kotlin.concurrent.read
import kotlin.concurrent.write

class MetadataDataEntryMap(private val map: MutableMapUUID)
    : IUUIDMapMetadata, Flushable {

    private val _lock = ReentrantReadWriteLock(true)

    override fun tryGetMetadata(uuid: UUID): Pair<IListMetadata, IOffsetMetadata>?
            = _lock.read { map.tryGetMetadata(uuid)}

    override fun getOrAddMetadata(uuid: UUID): Pair<IListMetadata, IOffsetMetadata> {
        var entry = tryGetMetadata(uuid)

        if (entry == null) {
            // ReentrantReadWriteLock cannot upgrade, so the read lock is already released by this
            // point. Another thread may add the same UUID in between, which is why the map's
            // get-or-add call is used here rather than a plain add.
            _lock.write {
                entry = map.getOrAddMetadata(uuid)
                flush()
            }
        }

        return entry!!
    }

    override fun flush() {
        map.flush()
    }
}
