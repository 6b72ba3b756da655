/*
 * Binds the shared header layout to one header buffer and meets IUUIDMapMetadata by forwarding
 * both lookups to it, so every UUID's count and offset are read from and written to that buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import java.util.UUID

import kd.bos.olapServer2.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata

class MutableFixedCapacityUUIDMap(headBuffer: IByteBuffer, headItems: MutableBitmapHeadFieldCollection) :
    AbstractMetadata<MutableBitmapHeadFieldCollection>(headBuffer, headItems), IUUIDMapMetadata {
    companion object {
        /**
         * A single layout shared by every map: an entry count followed by 24 slots, so one map can
         * register at most 24 UUIDs.
         */
        val fixedCapacityUUIDMap: MutableBitmapHeadFieldCollection = MutableBitmapHeadFieldCollection(
            HeadFieldCollectionBuilder.build("Acme Engine OLAP FixedCapacityUUIDMap"), 24)
    }

    override fun getOrAddMetadata(uuid: UUID): Pair<IListMetadata, IOffsetMetadata> {
        return headItems.getOrAddMetadata(headBuffer, uuid)
    }

    override fun tryGetMetadata(uuid: UUID): Pair<IListMetadata, IOffsetMetadata>? {
        return headItems.tryGetMetadata(headBuffer, uuid)
    }
}
