/*
 * Singleton item with id -1, whose other properties all throw NotSupportedException when read.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter

import kotlin.Pair

object EmptyPartitionItem : IPartitionItem {
    override val id: Int
        get() = -1

    override val key: String
        get() = throw NotSupportedException()

    override val markDimensionsAndMembers: List<Pair<Dimension, Member>>
        get() = throw NotSupportedException()

    override val associatedDimensions: List<Dimension>
        get() = throw NotSupportedException()

    override val associatedDimensionsAndMembers: List<DimensionFilter>
        get() = throw NotSupportedException()
}
