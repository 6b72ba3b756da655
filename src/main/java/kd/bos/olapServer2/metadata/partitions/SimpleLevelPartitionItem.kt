/*
 * Describes one partition of a single dimension by reading a shared array that maps each member
 * index to a partition number. A member belongs to this item when its entry equals the item's id
 * as an unsigned short. Nothing is cached, so each property scans the whole array on every read.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.collections.BitSetEx
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.BitSetFilterMemberCollection
import kd.bos.olapServer2.query.models.DimensionFilter

/**
 * 简单层次结构分区项（当前仅包含按层次结构分区项），内部不缓存数据
 */
class SimpleLevelPartitionItem
internal constructor(
        /**
         * 关联的维度
         */
        private val dimension: Dimension,
        /**
         * 多维数据集成员映射到分区的索引数组
         */
        private val memberToPartitionMap: UShortArray,
        /**
         * 分区项与该id关联
         */
        override val id: Int,
        /**
         * 分区项标识，与该key关联
         */
        override val key: String)
    : IPartitionItem
{
	/**
	 * 获取唯一被该分区项包含的多维数据集维度与其成员
	 */
	override val markDimensionsAndMembers: List<Pair<Dimension, Member>>
		get()
		{
			// The first match sets m and a second match clears it, so the list has an entry only
			// when exactly one member maps here. Example: with map [0,1,1], id 0 yields member 0,
			// while id 1 yields an empty list.
			var m: Member? = null
			val partition = id.toUShort()
			for (i in 0 until memberToPartitionMap.size)
			{
				if (memberToPartitionMap[i] == partition)
				{
					if (m != null)
					{
						// 分区包含多个成员时不标记
						m = null
						break
					}
					m = dimension.members[i]
				}
			}

			return m?.let { listOf(dimension to it) } ?: emptyList()
		}

	/**
	 * 关联的维度
	 */
	override val associatedDimensions: List<Dimension>
		get() = listOf(dimension)

	override val associatedDimensionsAndMembers: List<DimensionFilter>
		get()
		{
			// With map [0,1,1] and id 1, bits 1 and 2 are set, so the filter selects those two
			// members.
			val bitSet = BitSetEx()
			val partition = id.toUShort()
			for (i in 0 until memberToPartitionMap.size)
			{
				if (memberToPartitionMap[i] == partition)
					bitSet.set(i)
			}
			return listOf(DimensionFilter(dimension, BitSetFilterMemberCollection(bitSet, dimension.members)))
		}
}
