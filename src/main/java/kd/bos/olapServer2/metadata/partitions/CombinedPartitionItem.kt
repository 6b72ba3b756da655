/*
 * A node in the combined partition tree that wraps one level's item under its parent. Keys and
 * dimension lists are merged from parent to child, with the parent's entries first. Only leaves
 * draw ids; an item with drill-down metadata gets -1 and instead holds children built with itself
 * as their parent.
 */
package kd.bos.olapServer2.metadata.partitions

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter

class CombinedPartitionItem(idGenerator: AtomicInteger,
                            private val parent: CombinedPartitionItem?,
                            private val current: IPartitionItem,
                            drillDownMetadata: CombinedCubePartitionMetadata?): IPartitionItem {

    companion object {

        /**
         * Reuses one side when the other is empty. For example, parent [d1] with current [] gives
         * [d1], and [d1] with [d2] gives [d1, d2].
         */
        private fun <T, T2> combine(current: T,
                                          parent: T?,
                                          getItems: (T) -> List<T2>): List<T2>{
            val c = getItems(current)
            val p  = parent?.let(getItems) ?: emptyList()
            return if(c.isEmpty()) p else if(p.isEmpty()) c else p + c
        }
    }

    // The caches must be set before the children are created, since the children read them from their parent.
    // A parent whose mark and associated lists differ in size passes its marks on unchanged.
    private val _markDimensionsAndMembersCache: List<Pair<Dimension, Member>>
            = if(parent == null || parent._associatedDimensionsCache.size == parent._markDimensionsAndMembersCache.size){
        combine(current, parent, IPartitionItem::markDimensionsAndMembers)}else{
        parent._markDimensionsAndMembersCache
    }

    private val _associatedDimensionsCache: List<Dimension>
            = combine(current, parent, IPartitionItem::associatedDimensions)

    /**
     * The id is taken before the children are built, so the shared generator numbers leaves in
     * depth-first order.
     */
    override val id: Int = if (drillDownMetadata != null) -1 else idGenerator.getAndIncrement()

    val children: CombinedPartitionItemCollection? = drillDownMetadata?.createPartitionItems(idGenerator, this)

    override val key: String
        get(){
            val p = parent?.key
            val c = current.key
            // Empty parts are skipped when joining. For example, "" and "(DSCache)" give
            // "(DSCache)", while "A" and "B" give "A&B".
            return if(p.isNullOrEmpty()) c else if(c.isEmpty()) p else "$p&$c"
        }

    override val markDimensionsAndMembers: List<Pair<Dimension, Member>>
        get() = _markDimensionsAndMembersCache

    override val associatedDimensions: List<Dimension>
        get() = _associatedDimensionsCache

    /**
     * Unlike the two cached lists, this one is rebuilt on every read.
     */
    override val associatedDimensionsAndMembers: List<DimensionFilter>
        get() = combine(current, parent, IPartitionItem::associatedDimensionsAndMembers)
}
