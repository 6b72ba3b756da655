/*
 * Describes one partition by its id and key, and by the dimensions and member filters that a query
 * over it involves.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter

import kotlin.Pair

/**
 * 分区查询描述
 */
interface IPartitionItem {
    val id: Int

    val key: String

    val markDimensionsAndMembers: List<Pair<Dimension, Member>>

    val associatedDimensions: List<Dimension>

    val associatedDimensionsAndMembers: List<DimensionFilter>
}
