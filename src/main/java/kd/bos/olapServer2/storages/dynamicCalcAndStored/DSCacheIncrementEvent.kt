/*
 * Carries one increment for a cache partition: changed row keys and their measure values, paired
 * by index, plus the ds version the partition reaches once they are applied.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.storages.SimpleRowKey

class DSCacheIncrementEvent(
    val cachePartitionItem: IPartitionItem,
    val newDSVersion: Long,
    val changeKeys: List<SimpleRowKey>,
    val values: List<IMeasureValues>)
