/*
 * Dimension extension that builds simple member collections and tag collections from the cube's
 * extension metadata storage, using the dimension's own settings and storage ids.
 */
package kd.bos.olapServer2.metadata.extend

import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.memoryMappedFiles.IgnoreCaseStringEqualityComparer
import kd.bos.olapServer2.memoryMappedFiles.StringEqualityComparer
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.storages.CubeExtendMetadataStorage

internal class ExtendDimension (
        private val storage: CubeExtendMetadataStorage,
        private val dimension : Dimension) : IExtendDimension {

    override fun createSimpleMembers(): ISimpleMemberCollection {
        // Throws IllegalArgumentException when the dimension does not support simple members.
        require(dimension.isSupportSimpleMember)
        val comparer: IEqualityComparer<String> = if(dimension.simpleMemberCaseSensitive) IgnoreCaseStringEqualityComparer else StringEqualityComparer
        // Each call opens a new mutable set from the dimension's bucket, entry and info ids, so a
        // caller should create it once and keep it, as the lazy wrapper does.
        return SimpleMemberCollection(storage.createMutableSimpleMemberSet(dimension.extendBucketsEntryId, dimension.extendEntriesEntryId, dimension.simpleMemberInfoId, comparer))
    }

    override fun getTags(): ITagCollection {
        // Builds a new TagCollection on every call.
        return TagCollection(dimension, storage)
    }
}
