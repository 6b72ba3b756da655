/*
 * Reports how the cube's data-source cache partitions line up with their base partitions, as a
 * property bag of JSON and string values. execute requires a cube workspace and hands it to
 * getCredibilityInfo. getCredibilityInfo walks the credible and the not-credible base partition
 * ids of the workspace's cache snapshot. Each id goes through getBaseAndCachePartitionPair, which
 * describes the base partition and its cache partition and adds their row counts into two shared
 * LongRef totals. After both loops the pair lists become JSON, and the totals and their ratio are
 * stored as strings under the companion keys, which getFunctionInfo also advertises.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItem
import kd.bos.olapServer2.metadata.partitions.IPartitionItemCollection
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IPartitionCubeWorkspaceCollection
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res
import kotlin.jvm.internal.Ref

class DSCacheInfoFunctionExecutor : IFunctionExecutor {
    override val name: String = "getDSCacheInfo";
    override val description: String
        get() = Res.dSCacheInfoFunctionExecutorDescription
    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        // A null workspace is rejected with the resource-built null pointer exception, because
        // every reported value is read from the cube workspace.
        cubeWorkspace ?: throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        return getCredibilityInfo(cubeWorkspace);
    }

    private fun getCredibilityInfo(cubeWorkspace: CubeWorkspace): PropertyBag {
        val cube = cubeWorkspace.metadata;
        val partitionItems = cube.partitionItems;
        val partitionCubeWorkspace = cubeWorkspace.partitionWorkspaces;
        // Mutable long holders let getBaseAndCachePartitionPair add into one pair of totals across
        // every partition it visits, in both loops.
        val baseRowCount = Ref.LongRef()
        val dsCacheRowCount = Ref.LongRef()
        val propertyBag = PropertyBag();
        val cacheSnapshot = cubeWorkspace.dsCacheCredibleSnapshot;
        val credibilityPairList = mutableListOf<BaseAndCachePartitionPair>()
        val notCredibilityPairList = mutableListOf<BaseAndCachePartitionPair>()

        // Only the base id of each credible pair is used; the cache partition is looked up again
        // through the cube inside getBaseAndCachePartitionPair.
        cacheSnapshot.crediblePartitionPairs.forEach { (basePartitionId, _) ->
            credibilityPairList.add(
                    getBaseAndCachePartitionPair(
                            partitionCubeWorkspace, partitionItems, baseRowCount,
                            cube, dsCacheRowCount, basePartitionId
                    )
            )
        }

        cacheSnapshot.notCrediblePartitions.forEach { basePartitionId ->
            notCredibilityPairList.add(
                    getBaseAndCachePartitionPair(
                            partitionCubeWorkspace, partitionItems, baseRowCount,
                            cube, dsCacheRowCount, basePartitionId
                    )
            )
        }

        // Both pair lists are stored as JSON text, so every value in the bag is a string.
        propertyBag[notCrediblePartition] = JsonHelper.mapper.writeValueAsString(notCredibilityPairList);
        propertyBag[crediblePartition] = JsonHelper.mapper.writeValueAsString(credibilityPairList);
        propertyBag[totalBaseRowCount] = baseRowCount.element.toString();
        propertyBag[totalDSCacheRowCount] = dsCacheRowCount.element.toString();
        // The ratio is cached rows over base rows as a double; for example 250 cache rows over
        // 1000 base rows gives "0.25".
        propertyBag[cacheProportion] = (dsCacheRowCount.element * 1.0 / baseRowCount.element).toString();
        return propertyBag
    }

    // baseRowCount and dsCacheRowCount accumulate the totals over all calls
    private fun getBaseAndCachePartitionPair(
            partitionCubeWorkspace: IPartitionCubeWorkspaceCollection<out AbstractCubeWorkspace>,
            partitionItems: IPartitionItemCollection,
            baseRowCount: Ref.LongRef,
            cube: Cube,
            dsCacheRowCount: Ref.LongRef, baseId: Int
    ): BaseAndCachePartitionPair {
        var baseWorkspace = partitionCubeWorkspace.tryGet(baseId)
        // A base partition with no loaded workspace is reported with version 0 and row count 0 and
        // adds nothing to the base total.
        val baseInfo =
                if (baseWorkspace == null) {
                    PartitionInfo(
                            partitionItems[baseId].key, 0, 0
                    )
                } else {
                    baseRowCount.element += baseWorkspace.rowCount
                    PartitionInfo(
                            partitionItems[baseId].key, baseWorkspace.resourcePool.dsVersion, baseWorkspace.rowCount
                    )
                }
        // EmptyPartitionItem marks a base partition without a data-source cache partition. That
        // case is reported under the key "no cache" with -1 for both version and rows, which keeps
        // it apart from a cache partition that exists but has no workspace and so gets 0s.
        val cachePartition = cube.getDSCachePartition(partitionItems[baseId]);
        val cacheInfo = if (cachePartition == EmptyPartitionItem) {
            PartitionInfo("no cache", -1, -1)
        } else {
            val cacheWorkspace = partitionCubeWorkspace.tryGet(cachePartition.id)
            if (cacheWorkspace == null) {
                PartitionInfo(
                        partitionItems[cachePartition.id].key, 0, 0
                )
            } else {
                // Only a cache workspace that is present adds its rows to the cache total.
                dsCacheRowCount.element += cacheWorkspace.rowCount
                PartitionInfo(
                        partitionItems[cachePartition.id].key, cacheWorkspace.resourcePool.dsVersion,
                        cacheWorkspace.rowCount
                )
            }
        }
        return BaseAndCachePartitionPair(baseInfo, cacheInfo);
    }


    /**
     * Declares the five outputs under the same keys that getCredibilityInfo writes: the two pair
     * lists as json and the three numbers as strings.
     */
    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description).addResult(
                FunctionInfo.ResultItem(
                        notCrediblePartition,
                        Res.dSCacheInfoFunctionExecutorResult_1,
                        "json"
                )
        ).addResult(
                FunctionInfo.ResultItem(
                        crediblePartition,
                        Res.dSCacheInfoFunctionExecutorResult_2,
                        "json"
                )
        )
                .addResult(
                        FunctionInfo.ResultItem(
                                totalBaseRowCount,
                                Res.dSCacheInfoFunctionExecutorResult_3,
                                "string"
                        )
                )
                .addResult(
                        FunctionInfo.ResultItem(
                                totalDSCacheRowCount,
                                Res.dSCacheInfoFunctionExecutorResult_4,
                                "string"
                        )
                )
                .addResult(
                        FunctionInfo.ResultItem(
                                cacheProportion,
                                Res.dSCacheInfoFunctionExecutorResult_5,
                                "string"
                        )
                )
    }

    /**
     * Plain holders that Jackson serializes through their val getters into the JSON lists; base
     * and dsCache each describe one partition.
     */
    private class BaseAndCachePartitionPair(val base: PartitionInfo, val dsCache: PartitionInfo)
    private class PartitionInfo(val key: String, val dsVersion: Long, val rowCount: Long)

    /**
     * Result keys are shared by getCredibilityInfo and getFunctionInfo, so a change here renames
     * the output in both places.
     */
    companion object {
        private const val notCrediblePartition = "not_credible_partition"
        private const val crediblePartition = "credible_partition"
        private const val totalBaseRowCount = "total_Base_rowCount"
        private const val totalDSCacheRowCount = "total_DSCache_rowCount"
        private const val cacheProportion = "cache_proportion"

    }

}
