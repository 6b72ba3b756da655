/*
 * Default partition with id 0 and an empty key; it marks and associates no dimensions, so combined
 * lists take nothing from it.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter

import kotlin.collections.emptyList

object BasePartitionItem : IPartitionItem {

    override val id: Int = 0

    /**
     * An empty key is dropped when CombinedPartitionItem joins keys with "&".
     */
    override val key: String = ""

    override val markDimensionsAndMembers: List<Pair<Dimension, Member>>
        get() = emptyList()

    override val associatedDimensions: List<Dimension> = emptyList()

    override val associatedDimensionsAndMembers: List<DimensionFilter> = emptyList()
}
