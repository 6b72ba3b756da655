/*
 * Groups an array of partition items with a partition function, so items can be looked up by
 * position or by key, and the function decides which partition a set of dimension keys falls into.
 * The init block gathers the distinct dimensions used by the items. It also checks that each
 * item's id equals its array index and that no key repeats, which lets get(id) be a plain array
 * read. createMatchPartitions passes those dimensions and this collection to
 * MatchCubeWorkspaceIterator. The companion factories build collections from metadata: simple
 * level metadata is wrapped as combined metadata first, while dimension metadata and the
 * BaseAndCachePartitionMetadata value act as their own partition function.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.match.MatchCubeWorkspaceIterator
import kd.bos.olapServer2.query.models.Filter

/**
 * 分区项集合
 * @property associatedDimension 关联的维度
 * @property _keyMapItems 分区项key的字典
 * @property size 大小
 */
class PartitionItemCollection<out T : IPartitionFunction>(
		private val items: Array<out IPartitionItem>,
		private val partitionFun: T
)
	: IPartitionItemCollection
{
	//region 初始化

	/**
	 * 关联的维度
	 */
	private val _associatedDimensions: Array<Dimension>

	/**
	 * 分区项key的字典
	 */
	private val _keyMapItems: Map<String, IPartitionItem>

	init
	{
		// 获取关联的维度数组
		_associatedDimensions = items.flatMap { item -> item.associatedDimensions.asSequence() }.distinctBy { it }.toTypedArray()

		// key映射到分区项的字典
		val map = HashMap<String, IPartitionItem>()
		// Example: items with ids 0, 1, 2 in that order pass; an item with id 1 at index 0, or a
		// second item keyed "A", fails require with IllegalArgumentException.
		items.forEachIndexed { index, item ->
			require(index == item.id)
			// put returns the value it replaced, so a non-null result means the key was already
			// taken.
			require(map.put(item.key, item) == null)
		}
		_keyMapItems = map
	}

	//endregion 初始化

	//region IPartitionItemCollection

	/**
	 * 关联的维度
	 */
	override val associatedDimension get() = _associatedDimensions

	override operator fun get(partitionKey: String): IPartitionItem
	{
		// Unlike tryGet, an unknown key throws instead of returning null.
		return _keyMapItems[partitionKey] ?: throw RuntimeException("does not exist partition with key \"$partitionKey\"")
	}

	override operator fun get(id: Int): IPartitionItem
	{
		// With 3 items, only ids 0 to 2 pass; 3 or -1 fails require.
		require(id in 0 until items.size) { "does not exist partition with id \"$id\"" }
		return items[id]
	}

	override fun tryGet(partitionKey: String): IPartitionItem? = _keyMapItems[partitionKey]

	/**
	 * 匹配
	 * @param keys 维度键集
	 * @param context 上下文，由使用方自行创建上下文对象
	 */
	override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int
	{
		// The result comes straight from the partition function; this collection adds no mapping
		// of its own.
		return partitionFun.match(keys, context)
	}

	//endregion IPartitionItemCollection

	//region Collection

	/**
	 * 大小
	 */
	override val size: Int
		get() = items.size

	override fun contains(element: IPartitionItem): Boolean
	{
		// Linear scan using the items' equals.
		return element in items
	}

	override fun containsAll(elements: Collection<IPartitionItem>): Boolean
	{
		return elements.all { it in items }
	}

	override fun isEmpty(): Boolean
	{
		return items.isEmpty()
	}

	override fun createMatchPartitions(cube: Cube, filter: Filter?): IReferenceIterator<QueryMatchPartitionRes>
	{
		return MatchCubeWorkspaceIterator(cube = cube, filter = filter, associatedDimensions = _associatedDimensions, partitionItems = this)
	}

	//endregion Collection

	//region CollectionItems

	override fun iterator(): Iterator<IPartitionItem>
	{
		return items.iterator()
	}

	//endregion CollectionItems

	override fun equalsCollection(other: IPartitionItemCollection): Boolean
	{
		// Only another PartitionItemCollection can be equal, and only when each item's key matches
		// the key of the other's item with the same id.
		return (other is PartitionItemCollection<*>)
				&& (size == other.size)
				&& this.all { it.key == other[it.id].key }
	}

	companion object
	{
		/**
		 * 识别简单分区，创建分区项集合
		 */
		fun <T : ICubePartitionMetadata> create(simpleMetadata: T): IPartitionItemCollection
		{
			return when (simpleMetadata)
			{
				is SimpleLevelPartitionMetadata ->
				{
					// drillDown is passed as a function reference, and the combined metadata goes
					// through the overload below.
					val combined = CombinedCubePartitionMetadata(simpleMetadata, simpleMetadata::drillDown)
					create(combined)
				}

				is DimensionPartitionMetadata<*>,
				BaseAndCachePartitionMetadata ->
				{
					// The metadata is cast so that it also serves as the function that matches
					// keys to partitions.
					PartitionItemCollection(
							simpleMetadata.createPartitionItems().toList().toTypedArray(),
							simpleMetadata as IPartitionFunction
					)
				}

				else -> throw NotSupportedException(simpleMetadata::class.java.name)
			}
		}

		/**
		 * 创建层次结构分区项
		 */
		fun create(combinedMetadata: CombinedCubePartitionMetadata): IPartitionItemCollection
		{
			combinedMetadata.createPartitionItems().let {
				// The same combined items object is flattened into the item array and also used as
				// the partition function.
				return PartitionItemCollection(it.toFlatArray(), it)
			}
		}
	}
}
