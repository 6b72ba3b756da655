/*
 * Describes how the current cube is partitioned as one string under "partition". For
 * dimension-based partitioning that string is the comma-separated list of partition dimension
 * names. For a simple level partition it is the fixed text "SimpleLevelPartition". An
 * unpartitioned cube returns an empty bag, and any other partition kind raises an error.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.partitions.DimensionPartitionMetadata
import kd.bos.olapServer2.metadata.partitions.EmptyCubePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.SimpleLevelPartitionMetadata
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * 返回立方体的分区信息。
 */
class PartitionFunctionExecutor : IFunctionExecutor
{
    override val name: String get() = "getPartition"

    override val description: String get() = Res.partitionFunctionExecutorDescription

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag
    {
        // Partition metadata lives on the cube, so a missing cube workspace is rejected.
        if (cubeWorkspace == null) throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)

        val result = PropertyBag()
        val metadata = cubeWorkspace.metadata

        // An unpartitioned cube falls through and returns an empty bag, so callers must treat a
        // missing "partition" key as "no partition".
        if (metadata.partition != EmptyCubePartitionMetadata)
        {
            val partitionMetadata = metadata.partition
            if (partitionMetadata is DimensionPartitionMetadata<*>)
            {
                val dimensions = (metadata.partition as DimensionPartitionMetadata<*>).partitionDims
                // Names keep the declared order of partitionDims. For example, partition
                // dimensions Year and Entity give "Year,Entity".
                result.set("partition", dimensions.map { it.name }.toTypedArray().joinToString(","))
            }
            else if (partitionMetadata is SimpleLevelPartitionMetadata)
            {
                result.set("partition", "SimpleLevelPartition")
            }
            else
            {
                // Partition kinds other than the two handled above raise a plain RuntimeException.
                throw RuntimeException()
            }

        }
        return result
    }

    override fun getFunctionInfo(): FunctionInfo
    {
        return FunctionInfo(name, description, false, true)
            .addResult(FunctionInfo.ResultItem("partition", null, "string"))
    }
}
