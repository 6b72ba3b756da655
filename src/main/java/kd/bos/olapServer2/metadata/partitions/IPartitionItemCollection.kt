/*
 * Combines the partition function with a collection of partition items that can be looked up by
 * key or id and matched against a cube filter.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.models.Filter

interface IPartitionItemCollection : IPartitionFunction, Collection<IPartitionItem> {
    val associatedDimension: Array<Dimension>

    operator fun get(partitionKey: String): IPartitionItem

    operator fun get(id: Int): IPartitionItem

    /**
     * This is the lookup by key that can return null instead of an item.
     */
    fun tryGet(partitionKey: String): IPartitionItem?

    fun createMatchPartitions(cube: Cube, filter: Filter?): IReferenceIterator<QueryMatchPartitionRes>

    fun equalsCollection(other: IPartitionItemCollection): Boolean
}
