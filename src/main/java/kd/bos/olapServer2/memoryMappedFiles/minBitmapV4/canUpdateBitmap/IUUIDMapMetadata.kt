package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import java.util.UUID

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata

/**
 * Maps a UUID to its count and offset metadata pair: getOrAddMetadata creates missing entries,
 * while tryGetMetadata returns null instead.
 */
interface IUUIDMapMetadata {
    fun getOrAddMetadata(uuid: UUID): Pair<IListMetadata, IOffsetMetadata>

    fun tryGetMetadata(uuid: UUID): Pair<IListMetadata, IOffsetMetadata>?
}
