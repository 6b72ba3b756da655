package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import java.io.Flushable

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata

/**
 * Maps a Long id to its count and offset metadata pair: getOrAddMetadata creates missing entries,
 * while tryGetMetadata returns null instead.
 */
interface ILongMapMetadata : Flushable {
    fun getOrAddMetadata(id: Long): Pair<IListMetadata, IOffsetMetadata>

    fun tryGetMetadata(id: Long): Pair<IListMetadata, IOffsetMetadata>?
}
