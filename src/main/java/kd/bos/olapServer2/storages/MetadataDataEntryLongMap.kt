/*
 * Guards a MutableMapLong of per-id list and offset metadata with a StampedLock. Lookups use
 * optimistic reads, while additions take the write lock and flush the map before releasing it.
 */
package kd.bos.olapServer2.storages

import java.util.concurrent.locks.StampedLock

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.longDictionary.MutableMapLong
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.ILongMapMetadata

class MetadataDataEntryLongMap internal constructor(private val map: MutableMapLong):ILongMapMetadata{
    private val _lock=StampedLock()
    override fun tryGetMetadata(id: Long): Pair<IListMetadata, IOffsetMetadata>? {
        return _lock.read {
            map.tryGetMetadata(id)
        }
    }

    override fun getOrAddMetadata(id: Long): Pair<IListMetadata, IOffsetMetadata> {
        // A hit returns without the write lock. On a miss, threads that missed the same id enter
        // the write block one after another, and each calls the map's getOrAddMetadata.
        return tryGetMetadata(id)  ?: _lock.write {

            map.getOrAddMetadata(id).apply {
                flush()
            }
        }
    }
    fun addMetadata(id:Long,pair: Pair<IListMetadata, IOffsetMetadata>):Boolean{
        return _lock.write {
            map.addMetadata(id, pair).apply { flush() }
        }
    }
    override fun flush() {
        map.flush()
    }

    private fun <T> StampedLock.write(block: () -> T): T {
        val stamp = writeLock()
        try {
            return block()
        } finally {
            unlockWrite(stamp)
        }
    }

    // Optimistic read first; if a write intervened, read again under the read lock
    private fun <T> StampedLock.read(block: () -> T): T {
        val stamp = tryOptimisticRead()
        // The block first runs with no lock held, so it may observe a concurrent write. Its result
        // is kept only if the stamp still validates.
        val result = block()
        return if (validate(stamp)) {
            result
        } else {
            val readLockStamp = readLock()
            try {
                block()
            } finally {
                unlockRead(readLockStamp)
            }
        }
    }
}
