/*
 * Describes a partition item that pins one member in each of several dimensions, and exposes those
 * pins as a key, as pairs, as dimensions and as filters.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.collections.BitSetEx
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MetadataCollection
import kd.bos.olapServer2.query.models.BitSetFilterMemberCollection
import kd.bos.olapServer2.query.models.DimensionFilter

/**
 * 由多个维度各取一个成员组成的分区项。
 */
internal class MemberPartitionItem(override val id: Int, private val members: Array<Member>) : IPartitionItem {
    override val key: String
        get() {
            // Names are joined in array order, so members a then b give the key a&b, which differs
            // from b&a.
            return members.joinToString("&") { it.name }
        }

    override val markDimensionsAndMembers: List<Pair<Dimension, Member>>
        get() {
            return members.map { m -> m.dimension to m }
        }

    override val associatedDimensions: List<Dimension>
        get() {
            return members.map { m -> m.dimension }
        }
    override val associatedDimensionsAndMembers: List<DimensionFilter>
        get() {
            return members.map { m ->
                val dim = m.dimension
                // Only this member's position is set, so each filter selects exactly one member of
                // its dimension.
                val memberPos = BitSetEx().apply { set(m.position) }
                val filteredMembers = BitSetFilterMemberCollection(memberPos, m.dimension.members)
                DimensionFilter(dim, filteredMembers)
            }
        }
}
