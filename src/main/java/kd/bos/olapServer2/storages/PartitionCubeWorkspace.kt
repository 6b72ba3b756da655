/*
 * Workspace for one partition of a partitioned cube that tracks the partition item it serves. A
 * metadata update replaces that item together with the cube metadata.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.monitorReports.HealthReportContainer

/**
 * 分区模型cube工作区
 */
class PartitionCubeWorkspace(metadata: Cube, path: String, partitionItem: IPartitionItem, healthReports:HealthReportContainer)
    :AbstractCubeWorkspace(metadata, path, healthReports){

    private var _partitionItem:IPartitionItem=partitionItem

    val partitionItem:IPartitionItem
        get()= _partitionItem

    fun onMetadataUpdated(newMetadata: Cube,newPartitionItem:IPartitionItem){
        // The new partition item is stored before the base update runs.
        _partitionItem=newPartitionItem
        super.onMetadataUpdated(newMetadata)
    }
}
