/*
 * Chains partition schemes into a tree, where each item of the current level can drill down into a
 * metadata whose items become its children. combine builds the top level from a and attaches b as
 * the next level. createPartitionItems walks that chain with one shared id counter, so leaf ids
 * run on without gaps across the whole tree.
 */
package kd.bos.olapServer2.metadata.partitions

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.NotSupportedException

class CombinedCubePartitionMetadata(val current: ICubePartitionMetadata,
                                    private val drillDown: ((IPartitionItem, CombinedPartitionItem?) -> CombinedCubePartitionMetadata?)?): Any() {

    companion object {

        /**
         * A SimpleLevelPartitionMetadata passes on its own drillDown so it can descend further. A
         * DimensionPartitionMetadata or BaseAndCachePartitionMetadata ends the chain with a null
         * drillDown, and any other type throws.
         */
        fun combine(a: ICubePartitionMetadata, b: ICubePartitionMetadata): CombinedCubePartitionMetadata {
            val metadata: CombinedCubePartitionMetadata = when(b){
                is SimpleLevelPartitionMetadata ->
                    CombinedCubePartitionMetadata(a){ _, _->
                        CombinedCubePartitionMetadata(b,b::drillDown)
                    }
                is DimensionPartitionMetadata<*>, BaseAndCachePartitionMetadata ->
                    CombinedCubePartitionMetadata(a){ _, _->  CombinedCubePartitionMetadata(b,null)}
                    else -> throw NotSupportedException(b::class.java.name)
            }
            return metadata
        }
    }

    fun createPartitionItems(idGenerator: AtomicInteger,
                             parent: CombinedPartitionItem?): CombinedPartitionItemCollection{
        // drillDown receives each item and its parent, so the next level can be built per branch.
        return CombinedPartitionItemCollection(current.createPartitionItems().map { current ->
            CombinedPartitionItem(idGenerator, parent, current, this@CombinedCubePartitionMetadata.drillDown?.invoke(current, parent))
        }.toTypedArray(), current)
    }

    /**
     * Starts ids at 0 with no parent, for the root level.
     */
    fun createPartitionItems(): CombinedPartitionItemCollection{
        return createPartitionItems(AtomicInteger(), null)
    }
}
