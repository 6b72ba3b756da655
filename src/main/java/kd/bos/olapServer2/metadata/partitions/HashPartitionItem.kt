/*
 * Describes one hash bucket of a single dimension. The filter for the bucket is rebuilt on every
 * read by setting the bit of each member whose hash equals id, so it holds no marked members and
 * exactly one dimension filter.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.collections.BitSetEx
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MetadataCollection
import kd.bos.olapServer2.query.models.BitSetFilterMemberCollection
import kd.bos.olapServer2.query.models.DimensionFilter

import kotlin.Pair

class HashPartitionItem(private val dimension: Dimension, override val id: Int, override val key: String, private val hashFunction: (Int) -> Int) : IPartitionItem {
    override val markDimensionsAndMembers: List<Pair<Dimension, Member>> get() = emptyList()

    override val associatedDimensions: List<Dimension>
        get() = listOf(dimension)

    override val associatedDimensionsAndMembers: List<DimensionFilter>
        get() {
            val bitSet = BitSetEx()
            for (member in dimension.members) {
                if (hashFunction(member.position) == id)
                    bitSet.set(member.position)
            }

            return listOf(DimensionFilter(dimension, BitSetFilterMemberCollection(bitSet, dimension.members as MetadataCollection<Member>)))
        }
}
