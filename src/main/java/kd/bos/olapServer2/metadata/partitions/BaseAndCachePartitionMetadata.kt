/*
 * Splits a cube into a base partition and a cache partition, chosen from the caller's context
 * rather than from the dimension keys. The three context arrays are ready-made values to pass to
 * match.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

object BaseAndCachePartitionMetadata : ICubePartitionMetadata {

    val baseContext: Array<Any?> = arrayOf(BasePartitionItem)

    val cacheContext: Array<Any?> = arrayOf(CachePartitionItem)

    val baseAndCacheContext: Array<Any?> = arrayOf(BasePartitionItem, CachePartitionItem)

    override fun createPartitionItems(): Iterable<IPartitionItem> = arrayListOf(BasePartitionItem, CachePartitionItem)

    /**
     * Only slot 0 of the context is read. A null value there selects the base partition (id 0),
     * and any object other than the two partition items throws.
     */
    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        val value: Any? = PartitionFunctionContextProperty.getContextValue(context, 0)
        return when (value) {
            BasePartitionItem -> BasePartitionItem.id
            CachePartitionItem -> CachePartitionItem.id
            null -> BasePartitionItem.id
            else -> throw NotSupportedException()
        }
    }

    /**
     * The object is a singleton, so identity is the only equality needed.
     */
    override fun equalsMetadata(other: ICubePartitionMetadata): Boolean = other === BaseAndCachePartitionMetadata
}
