/*
 * Gives a JSON view of how the current cube is partitioned and where data actually sits. For a
 * partitioned cube, it serializes the partition scheme as rebuilt by PartitionBuilder. It also
 * serializes the list of declared partition item keys, and a map from each partition workspace's
 * key to its row count. All three values are JSON text. An unpartitioned cube returns an empty
 * bag.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.builds.PartitionBuilder
import kd.bos.olapServer2.metadata.partitions.EmptyCubePartitionMetadata
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

/**
 * 返回立方体的分区信息。
 */
class PartitionFunctionExecutorV2 : IFunctionExecutor
{
    override val name: String get() = "getPartitionV2"

    override val description: String get() = Res.partitionFunctionExecutorDescription

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag
    {
        // Both partition metadata and partition workspaces belong to the cube, so a missing cube
        // workspace is rejected.
        if (cubeWorkspace == null) throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)

        val result = PropertyBag()
        val metadata = cubeWorkspace.metadata

        // When the cube is unpartitioned, none of the three keys is set, and callers see an empty
        // bag.
        if (metadata.partition != EmptyCubePartitionMetadata)
        {
            // The scheme is converted to a builder form so that it can be written as JSON.
            val partitionBuilder = PartitionBuilder.from(metadata.partition)
            result["partition_scheme"] = JsonHelper.mapper.writeValueAsString(partitionBuilder)

            // Only the keys are sent. They cover every declared partition, including ones with no
            // stored data.
            val partitionItems = metadata.partitionItems.map { it.key }
            result["partition_items"] = JsonHelper.mapper.writeValueAsString(partitionItems)

            // Keys come from BackupConstant.getPartitionKey and values are rowCount. associate
            // keeps the last entry when two workspaces map to the same key.
            val partitionItemsWithData =
                cubeWorkspace.partitionWorkspaces.associate { BackupConstant.getPartitionKey(it) to it.rowCount }
            result["partition_items_with_data"] = JsonHelper.mapper.writeValueAsString(partitionItemsWithData)
        }
        return result
    }

    override fun getFunctionInfo(): FunctionInfo
    {
        // The three results are declared as json because each value is serialized with the shared
        // JsonHelper mapper.
        return FunctionInfo(name, description, false, true)
            .addResult(FunctionInfo.ResultItem("partition_scheme", null, "json"))
            .addResult(FunctionInfo.ResultItem("partition_items", null, "json"))
            .addResult(FunctionInfo.ResultItem("partition_items_with_data", null, "json"))
    }
}
