/*
 * Hands out bitmaps keyed by UUID. All of them share one key container and one data container, and
 * each UUID's count and index offset live in uuidMap. Named bitmaps write their metadata straight
 * into the map. Temporary bitmaps start with virtual metadata, offset -1 and count 0. put moves a
 * temporary bitmap's storage under a key and detaches it from the temporary.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import java.util.UUID

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer
import kd.bos.olapServer2.tools.Res

class MutableBitmapContainer(
    private val uuidMap: IUUIDMapMetadata,
    private val keyContainer: IMutableFixedSegmentSequenceContainer,
    private val datContainer: IMutableFixedSegmentContainer
) {

    companion object {
        val DROPPED_MEMBER_UUID: UUID = UUID.fromString("bc797e79-3e5c-406c-b492-28dbb08fad17")
        val VALID_DATA_RULE_UUID: UUID = UUID.fromString("3a9a5147-704d-43b5-bd4f-b21a031b3de6")
        val ROW_VALID_UUID: UUID = UUID.fromString("783af3d1-4ea7-43fd-afd8-1a398580c9f1")

    }

    fun createMutableBitmap(uuid: UUID): MutableBitmapX {
        // getOrAddMetadata registers the UUID if absent, so asking for an unknown key uses up a
        // map slot.
        var (countMetadata, offsetMetadata) = uuidMap.getOrAddMetadata(uuid)
        return defaultFalseBitmap(offsetMetadata, countMetadata)
    }

    fun createTmpMutableBitmap(): MutableBitmapX {
        val offsetMetadata = VirtualOffsetMetadata(-1L)
        val countMetadata = VirtualListMetadata(0L)
        return defaultFalseBitmap(offsetMetadata, countMetadata)
    }

    fun createImmutableBitmap(uuid: UUID): IImmutableBitmap {
        return createQueryMutableBitmap(uuid)
    }

    fun createQueryMutableBitmap(uuid: UUID): IQueryBitmap {
        var (countMetadata, offsetMetadata) = uuidMap.getOrAddMetadata(uuid)
        return DefaultFalseQueryBitmapX(keyContainer, datContainer, offsetMetadata, countMetadata)
    }

    fun contains(uuid: UUID): Boolean {
        val pair = uuidMap.tryGetMetadata(uuid)
        // A key counts as present only when it is registered, its count is non-zero and its offset
        // is not -1, so a registered but emptied key reports false.
        return pair != null && pair.first.count != 0L && pair.second.offset != -1L
    }

    fun put(key: UUID, value: MutableBitmapX) {
        val tmpOffset = value.offsetMetadata.offset
        val tmpCount = value.countMetadata.count

        // -1 means the source bitmap never got index storage, so there is nothing to move.
        if (tmpOffset == -1L)
            throw Res.getIllegalArgumentException(Res.mutableBitmapContainerException_1, tmpOffset, tmpCount)

        // The key's old segments are released here, before its metadata is overwritten, so that
        // storage is not left behind.
        remove(key)
        val (countMetadata, offsetMetadata) = uuidMap.getOrAddMetadata(key)
        offsetMetadata.offset = value.offsetMetadata.offset
        countMetadata.count = value.countMetadata.count
        // Resetting the source's metadata to -1 and 0 leaves the moved storage referenced only by
        // the key.
        value.offsetMetadata.offset = -1L
        value.countMetadata.count = 0L
    }

    fun remove(uuid: UUID): Unit {
        val pair = uuidMap.tryGetMetadata(uuid)
        if (pair != null) {
            val bitMap = createMutableBitmap(uuid)
            // Frees the key's data segments and index and zeroes its count; the map entry itself
            // stays registered.
            bitMap.delete()
        }
    }

    private fun defaultFalseBitmap(
        offsetMetadata: IOffsetMetadata,
        countMetadata: IListMetadata
    ): MutableBitmapX {
        // defaultValue stays false, so unset words read as 0L.
        val bitmap = MutableBitmap(keyContainer, datContainer, offsetMetadata, countMetadata)
        return MutableBitmapX(bitmap, offsetMetadata, countMetadata)
    }
}
