/*
 * Builds read-only views of a stored bitmap, either from a key id's segment list metadata or from
 * a named single-bitmap container. When nothing has been stored it returns the shared
 * EmptyQueryBitmap. Reads go through the MinImmutableBitmap base, and run scans go through a
 * MinIndexScanner over the same segment list.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.EmptyQueryBitmap
import kd.bos.olapServer2.storages.CubeBigContainerResource

internal class MinQueryBitmap(segmentInfoList: ImmutableListSegmentInfoFacade, container: ISnapshotSource<IImmutableSegmentContainer>) :
        MinImmutableBitmap(segmentInfoList, container), IQueryBitmap {

    /**
     * Each access builds a fresh scanner, since every scanner reuses its own scratch entry.
     */
    override val indexScanner: IIndexScanner get() = MinIndexScanner(segmentInfoList)

    override fun afterValueIsZero(start: Long): Boolean {
        // Only the whole bitmap can be checked; it is all zero when the list reports no valid
        // slots.
        require(start == 0L)

        return segmentInfoList.getValidCount() == 0L
    }

    companion object {
        fun create(resource: CubeBigContainerResource, member: Member): IQueryBitmap = create(resource, with(Member) { member.indexKeyId })

        fun create(resource: CubeBigContainerResource, id: Long): IQueryBitmap {
            val pair = resource.longMap.tryGetMetadata(id)
            // tryGetMetadata does not create metadata, so an unknown id reads as empty.
            if (pair == null)
                return EmptyQueryBitmap

            val (listMetadata, offsetMetadata) = pair
            val res = ContainerByteBufferResource(resource.indexKeyContainer, offsetMetadata)
            val list = ImmutableListSegmentInfo(listMetadata, res)
            val segmentInfoList = ImmutableListSegmentInfoFacade(list)
            return MinQueryBitmap(segmentInfoList, resource.indexDataContainer)
        }

        fun create(resource: CubeBigContainerResource, name: String): IQueryBitmap {

            val container = resource.getOrCreateSingleBitmapContainer(name)
            // A missing named container also reads as empty.
            if (!container.isExist)
                return EmptyQueryBitmap

            val list = ImmutableListSegmentInfo(container.metadata, container.byteResource)
            val segmentInfoList = ImmutableListSegmentInfoFacade(list)
            return MinQueryBitmap(segmentInfoList, container.data)
        }
    }

}
