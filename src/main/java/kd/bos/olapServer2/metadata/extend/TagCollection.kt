package kd.bos.olapServer2.metadata.extend

import kd.bos.olapServer2.common.LongPair
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.MetadataCollection
import kd.bos.olapServer2.query.models.ImmutableRoaringBitmapFilterMemberCollection
import kd.bos.olapServer2.storages.CubeExtendMetadataStorage
import org.roaringbitmap.buffer.ImmutableRoaringBitmap

class TagCollection(private val dimension: Dimension, private val storage: CubeExtendMetadataStorage) : ITagCollection {

    @Synchronized
    override fun add(tag: Tag, vararg members: Int) {
        val mutable = storage.createMutableRoaringBitmap(tag.id)
        mutable.add(*members)
        mutable.flush()
    }

    @Synchronized
    override fun remove(tag: Tag, members: IntArray) {
        val mutable = storage.createMutableRoaringBitmap(tag.id)
        for (memberId in members) {
            mutable.remove(memberId)
        }
        mutable.flush()
    }

    @Synchronized
    override fun clear(members: IntArray?) {
        // A null array clears every defined tag's bitmap outright. Otherwise only the listed
        // members are removed, and a tag's bitmap is flushed only if at least one of them was
        // present in it.
        if (members == null) {
            for (it in dimension.tagDefinitions) {
                val mutable = storage.createMutableRoaringBitmap(it.id)
                mutable.clear()
                mutable.flush()
            }
        } else {
            for (tag in dimension.tagDefinitions) {
                val mutable = storage.createMutableRoaringBitmap(tag.id)
                var modified = false
                for (memberId in members) {
                    if (mutable.contains(memberId)) {
                        mutable.remove(memberId)
                        modified = true
                    }
                }
                if (modified)
                    mutable.flush()
            }
        }
    }

    override fun withTag(tagNode: ITagNode?): LongPair<Set<Member>> {
        // This is the exclusive end of member positions and is the range over which a NOT node is
        // flipped. With simple members, the end is the stored simple-member count offset by
        // START_SIMPLE_MEMBER_POSITION.
        val memberEndPos =
                if (dimension.isSupportSimpleMember)
                    storage.getSimpleMemberCount(dimension.extendEntriesEntryId) + MemberCollection.START_SIMPLE_MEMBER_POSITION
                else
                    dimension.members.nextUnusedPosition.toLong()

        var versionHash = 0L
        val queryResult: ImmutableRoaringBitmap =
                if (tagNode == null) {
                    versionHash = 0L
                    CubeExtendMetadataStorage.emptyImmutableRoaringBitmap
                } else {
                    val compiler = TagNodeCompiler(tagNode, memberEndPos) { storage.createImmutableRoaringBitmap(it.id) }
                    // the version hash is only known after compiling
                    val compiled = compiler.compile()
                    versionHash = compiler.versionHash
                    compiled
                }

        return LongPair(
                versionHash,
                ImmutableRoaringBitmapFilterMemberCollection(queryResult, dimension.members as MetadataCollection<Member>))
    }

    /**
     * This mirrors withTag's hash: 0 for null, otherwise the same traversal over versions read
     * from storage instead of compiled bitmaps.
     */
    override fun withTagVersion(tagNode: ITagNode?): Long = when (tagNode) {
        null -> 0L
        else -> TagNodeCompiler.getVersionHash(tagNode) { storage.getRoaringBitmapVersion(it.id) }
    }

    /**
     * Tags come back in tagDefinitions order, and the list is empty when the member carries no
     * tag.
     */
    override fun getTags(member: Int): List<Tag> {
        val tags = mutableListOf<Tag>()
        for (definition in dimension.tagDefinitions) {
            val roaringBitmap = storage.createImmutableRoaringBitmap(definition.id)
            if (roaringBitmap.contains(member))
                tags.add(definition)
        }
        return tags
    }

    override val version: Long get() = storage.version
}
