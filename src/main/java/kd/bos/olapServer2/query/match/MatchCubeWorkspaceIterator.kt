/*
 * Yields each partition that a filter can reach, along with the filter to apply inside that
 * partition. A match bitmap over the associated dimensions is built from the filter.
 * MatchKeyIterator walks its set bits and decodes each into a row key. For each key, next() asks
 * partitionItems which partition holds it in the base context, then in the cache context. A
 * partition is reported at most once, with a filter rebuilt from the node tree at the current bit
 * and optimized. Partitions whose filter comes out empty are skipped, and a null filter means the
 * whole partition matches.
 */
package kd.bos.olapServer2.query.match

import java.util.BitSet

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.partitions.BaseAndCachePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.IPartitionItemCollection
import kd.bos.olapServer2.metadata.partitions.QueryMatchPartitionRes
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.EmptyFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.FullFilter
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.query.models.PartitionFilter
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 相交分区迭代器
 */
class MatchCubeWorkspaceIterator(cube: Cube,
    filter: Filter?,
    associatedDimensions: Array<Dimension>,
    partitionItems: IPartitionItemCollection): IReferenceIterator<QueryMatchPartitionRes> {
    companion object {
        /**
         * Index 0 is the base context and index 1 the cache context; contextIndex selects between
         * them.
         */
        private val contexts = arrayOf(BaseAndCachePartitionMetadata.baseContext, BaseAndCachePartitionMetadata.cacheContext)
    }

    private val cube: Cube = cube
    private val partitionItems = partitionItems
    private val factory = MatchBitmapFactory(associatedDimensions)
    private val masterTree = factory.createMatchBitmap(filter)
    private val matchKeyIterator = MatchKeyIterator()
    /**
     * Starting at 1 makes the first next() call advance to the first key instead of trying the
     * cache context for a key that was never read.
     */
    private var contextIndex = 1
    private var currentPosition = -1
    private var currentFilter: Filter? = null
    /**
     * Indexed by partition position; a position is marked when it is first checked, before its
     * filter is built, whatever that filter turns out to be.
     */
    private val returnFlg = BitSet()

    override val current: QueryMatchPartitionRes
        get() = QueryMatchPartitionRes(currentPosition, currentFilter)

    private val currentBitmapIndex:Int
        get() = matchKeyIterator.currentBitmapIndex


    override fun next(): Boolean {
        // Each key is matched in the base context first. The cache context is tried for that same
        // key on the following call after a successful base check, or at once after a failed one.
        do {
            if (contextIndex == 1) {
                contextIndex = 0
                while (matchKeyIterator.next()) {
                    contextIndex = 0
                    if (checkPartition()) {
                        return true
                    }
                    contextIndex = 1
                    if (checkPartition()) {
                        return true
                    }
                }
                return false
            } else {
                contextIndex = 1
                if (checkPartition())
                    return true
            }
        } while (true)
    }

    private fun checkPartition(): Boolean {
        // The partition position depends on both the current key and the context chosen by next().
        currentPosition = partitionItems.match(matchKeyIterator.currentKey, contexts[contextIndex])
        if (!returnFlg.get(currentPosition)) {
            returnFlg.set(currentPosition)
            currentFilter = createFilter()
            if (currentFilter !is EmptyFilter) {
                // A FullFilter is reported as null so callers read the partition without
                // filtering.
                currentFilter = if (currentFilter is FullFilter) null else currentFilter
                return true
            }
        }
        return false
    }

    /**
     * 分区匹配键值迭代器
     */
    private inner class MatchKeyIterator : IIterator {

        private val matchResult: AbstractMatchBitmap = masterTree.bitmap
        private var _currentBitmapIndex = -1
        public val currentKey = SimpleRowKey(cube)


        public val currentBitmapIndex:Int
            get() = _currentBitmapIndex

        override fun next(): Boolean {
            // A negative result, or one at or past factory.size, ends the iteration; otherwise the
            // bit is decoded into currentKey.
            _currentBitmapIndex = matchResult.nextSetBit(_currentBitmapIndex + 1);
            val result = _currentBitmapIndex in 0 until factory.size
            if (result) {
                factory.setKey(_currentBitmapIndex, currentKey.array)
            }
            return result
        }


    }

    private fun createFilter(): Filter {
        val filter = createFilter(masterTree)
        // A null result from the optimizer is treated as matching everything.
        return MatchModelOptimizer(filter).optimize() ?: FullFilter()
    }

    private fun createFilter(node: FilterBitmapNode): Filter {
        // Dimensions outside the associated set were never encoded in the bitmap, so their filter
        // is copied unchanged.
        if (node is DimensionFilterBitmapNode) {
            return DimensionFilter((node.filter).dimension).apply {
                this.members.addAll(node.filter.members)
            }
        }
        if (node is PartitionFilterBitmapNode) {
            return if (node.bitmap.isMark(currentBitmapIndex)) {
                if (node.filter is PartitionFilter) {
                    if (currentPosition in node.filter.partitions) {
                        FullFilter()
                    } else {
                        EmptyFilter()
                    }
                } else if (node.filter is DimensionFilter || node.filter == null) {
                    // A null filter or a dimension the partition marks yields FullFilter;
                    // dimensions are compared by name.
                    var dimFilter = node.filter as DimensionFilter?
                    val mark = partitionItems[currentPosition].markDimensionsAndMembers.firstOrNull {
                        it.first.name == dimFilter?.dimension?.name
                    }
                    if (dimFilter == null || mark != null) {
                        FullFilter()
                    } else {
                        // A clone is used so substituting member positions does not disturb the
                        // iterator's key. Each member is written into the same slot in turn, and
                        // only members that map to the current partition in the current context
                        // are kept.
                        val key = matchKeyIterator.currentKey.clone()
                        val dimension = dimFilter.dimension
                        val realFilter = dimFilter.members.mapNotNull {
                            val b
                                    = key.array.also { i -> i[dimension.position] = it.position }.let { i ->
                                (partitionItems.match(key, contexts[contextIndex])) == currentPosition
                            }
                            return@mapNotNull if (b) {
                                it
                            } else {
                                null
                            }
                        }
                        // No surviving member means this key contributes nothing to the partition.
                        if (realFilter.isEmpty()) {
                            EmptyFilter()
                        } else {
                            DimensionFilter(dimension).apply {
                                this.members.addAll(realFilter)
                            }
                        }
                    }
                } else {
                    throw java.lang.RuntimeException()
                }
            } else {
                EmptyFilter()
            }
        }
        // Container nodes rebuild an And or Or of their children's filters only when their own
        // bitmap marks the current bit; otherwise the whole branch is empty.
        if (node.bitmap.isMark(currentBitmapIndex)) {
            var cur: ContainerFilter =
                    when(node) {
                        is AndFilterBitmapNode -> AndFilter()
                        is OrFilterBitmapNode -> OrFilter()
                        else -> throw NotSupportedException()
                    }

            for (child in node.children) {
                cur.add(createFilter(child))
            }
            return cur
        } else
            return EmptyFilter()
    }
}
