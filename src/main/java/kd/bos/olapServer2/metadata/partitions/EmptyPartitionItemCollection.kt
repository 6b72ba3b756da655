/*
 * A singleton that an unpartitioned cube uses as its partition item collection. Size, emptiness,
 * containment and iteration all answer as for an empty set, so code that loops over partitions
 * does nothing. tryGet returns null where the keyed and id lookups throw.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.models.Filter

/**
 * The partition items of a cube that is not partitioned: there are none. Lookups and matching
 * throw NotSupportedException, so callers check for this object first.
 */
object EmptyPartitionItemCollection : IPartitionItemCollection {
    /**
     * One shared empty array, returned on every read.
     */
    private val emptyDimensions = emptyArray<Dimension>()

    override val associatedDimension: Array<Dimension>
        get() = emptyDimensions

    override fun get(partitionKey: String): IPartitionItem {
        throw NotSupportedException()
    }

    override fun get(id: Int): IPartitionItem {
        throw NotSupportedException()
    }

    /**
     * Returns null rather than throwing, so callers can probe a key without first checking for
     * this object.
     */
    override fun tryGet(partitionKey: String): IPartitionItem? = null

    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        throw NotSupportedException()
    }

    override fun createMatchPartitions(cube: Cube, filter: Filter?): IReferenceIterator<QueryMatchPartitionRes> {
        throw NotSupportedException()
    }

    /**
     * True only for this same object; any other collection, even an empty one, compares unequal.
     */
    override fun equalsCollection(other: IPartitionItemCollection): Boolean = other === EmptyPartitionItemCollection

    override val size: Int
        get() = 0

    override fun isEmpty(): Boolean = true

    override fun contains(element: IPartitionItem): Boolean = false

    /**
     * As for an empty set, true only when nothing is asked for.
     */
    override fun containsAll(elements: Collection<IPartitionItem>): Boolean = elements.isEmpty()

    override fun iterator(): Iterator<IPartitionItem> = emptyList<IPartitionItem>().iterator()
}
