/*
 * Holds one level of combined items and routes dimension keys to a leaf id. The level's metadata
 * picks an index, and matching recurses into that item's children until a leaf answers with its
 * own id.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.dataEntities.IDimensionKeys

class CombinedPartitionItemCollection(private val items: Array<CombinedPartitionItem>,
                                      private val metadata: ICubePartitionMetadata): IPartitionFunction {

    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        val index = metadata.match(keys, context)
        // The metadata's result is used directly as an array position, so it must follow the order
        // of createPartitionItems.
        val item = items[index]
        return item.children?.match(keys, context) ?: item.id
    }

    /**
     * Returns the leaves in depth-first order, the same order in which their ids were drawn.
     */
    fun toFlatArray(): Array<CombinedPartitionItem> = items.flatMap {
        it.children?.toFlatArray()?.toList() ?: listOf(it)
    }.toTypedArray()
}
