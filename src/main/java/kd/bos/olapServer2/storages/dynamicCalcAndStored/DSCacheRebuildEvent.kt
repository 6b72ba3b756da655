/*
 * Holds the inputs for rebuilding one cache partition from a base partition, including the ds
 * version to reach and an endCore callback. It carries no logic of its own.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

class DSCacheRebuildEvent(
    val originValues: CubeOriginValueCollection,
    val rebuildBasePartition: PartitionCubeWorkspace,
    val rebuildCacheItem: IPartitionItem,
    val newDSVersion: Long,
    val computingUnit: MultiDimensionAggComputingUnit,
    val resourcePool: ByteBufferResourcePool,
    val endCore: () -> Unit)
