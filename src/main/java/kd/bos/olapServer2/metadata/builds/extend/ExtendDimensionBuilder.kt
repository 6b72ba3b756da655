/*
 * Edits one dimension's extended metadata in the shared storage. It allocates storage entries for
 * extend members and tags, removes simple members, and clears tag bitmaps. The entry ids are kept
 * on the dimension builder, so enableExtendMembers must run before removeSimpleMember, whose
 * require fails while the bucket entry id is still negative. Tags can be cleared in two ways: the
 * hard form renumbers the surviving bitmap bits to close the gaps left by removed members, while
 * the soft form only unsets bits.
 */
package kd.bos.olapServer2.metadata.builds.extend

import kd.bos.olapServer2.memoryMappedFiles.IgnoreCaseStringEqualityComparer
import kd.bos.olapServer2.memoryMappedFiles.StringEqualityComparer
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.TagDefinitionCollection
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.extend.Tag
import kd.bos.olapServer2.storages.CubeExtendMetadataStorage

class ExtendDimensionBuilder(private val storage: CubeExtendMetadataStorage, private val dimensionBuilder: DimensionBuilder) {
    fun enableExtendMembers() {
        // Each id is allocated only while it is still negative, so repeated calls keep the
        // existing entries.
        if (dimensionBuilder.extendBucketsEntryId < 0) dimensionBuilder.extendBucketsEntryId = storage.addBootItem()
        if (dimensionBuilder.extendEntriesEntryId < 0) dimensionBuilder.extendEntriesEntryId = storage.addBootItem()
        if (dimensionBuilder.simpleMemberInfoId < 0) dimensionBuilder.simpleMemberInfoId = storage.addBootItem()
    }

    fun removeSimpleMember(indexes: List<Int>) {
        if (indexes.isNotEmpty()) {
            val innerIndexes: List<Int> = indexes.map {
                // Turns a member position into a zero-based simple-member index; for example,
                // START_SIMPLE_MEMBER_POSITION + 3 becomes 3. Positions below the start fail the
                // require.
                val i = it - MemberCollection.START_SIMPLE_MEMBER_POSITION
                require(i >= 0)
                i
            }


            val comparer =
                if (dimensionBuilder.simpleMemberCaseSensitive) IgnoreCaseStringEqualityComparer else StringEqualityComparer

            require(dimensionBuilder.extendBucketsEntryId >= 0)

            val simpleMembers = storage.createMutableSimpleMemberSet(
                dimensionBuilder.extendBucketsEntryId,
                dimensionBuilder.extendEntriesEntryId,
                dimensionBuilder.simpleMemberInfoId,
                comparer
            )
            innerIndexes.forEach {
                simpleMembers.remove(it.toLong())
            }
        }
    }

    fun addTag(name: String): Tag {
        // Each new tag gets a fresh boot item id from the storage.
        val id = storage.addBootItem()
        return Tag(id, name)
    }

    fun hardClearTags(members: IntArray?) {
        // A null array wipes every tag bitmap and does no renumbering.
        if (members == null) {
            TagDefinitionCollection.create(dimensionBuilder.tagDefinitions).forEach { tag ->
                val writer = storage.createMutableRoaringBitmap(tag.id)
                writer.clear()
                writer.flush()
            }
        } else if (members.isNotEmpty() && dimensionBuilder.tagDefinitions != null) {
            // The single forward merge below needs the array sorted, and sorting reorders the
            // caller's array in place.
            members.sort()
            require(members.last() < MemberCollection.START_SIMPLE_MEMBER_POSITION)
            TagDefinitionCollection.create(dimensionBuilder.tagDefinitions).forEach { tag ->
                val writer = storage.createMutableRoaringBitmap(tag.id)
                // The clone keeps the old bits for reading while the writer is emptied and
                // refilled.
                val reader = writer.clone()
                writer.clear()
                if (!reader.isEmpty) {
                    var j = 0
                    var subtractSize = 0
                    var v = members[j]

                    // drop removed members and shift the remaining ones down by the count of removed members before them
                    reader.forEach { i ->
                        var needRemove = false
                        // Steps past every removed member that is not above i and counts it in
                        // subtractSize. For example, members [2,5] and bits {1,2,3,6} give
                        // {1,2,4}. Int.MAX_VALUE ends the scan once all removed members are
                        // passed.
                        while (i >= v) {
                            if (i == v) {
                                needRemove = true
                            }
                            subtractSize++
                            j++
                            v = if (j < members.size) members[j] else Int.MAX_VALUE
                        }
                        if (!needRemove) {
                            writer.add(i - subtractSize)
                        }
                    }

                    writer.flush()
                }
            }
        }
    }

    fun softClearTags(members: IntArray) {
        TagDefinitionCollection.create(dimensionBuilder.tagDefinitions).forEach { tag ->
            val tagBitmap = storage.createMutableRoaringBitmap(tag.id)
            var dirty = false
            members.forEach { member ->
                if (tagBitmap.contains(member)) {
                    tagBitmap.remove(member)
                    dirty = true
                }
            }
            // The bitmap is written only when at least one bit was removed; unlike hardClearTags,
            // the remaining bits keep their numbers.
            if (dirty)
                tagBitmap.flush()
        }
    }
}
