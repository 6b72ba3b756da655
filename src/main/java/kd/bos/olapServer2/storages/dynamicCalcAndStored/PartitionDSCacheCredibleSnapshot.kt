/*
 * Decides once, at construction, which loaded base partitions have a DS cache that can be trusted.
 * A base partition is trusted when its dsVersion is 0 or equals its cache partition's dsVersion.
 * It is not trusted when it has no cache partition or the cache workspace is not loaded.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.OlapStatusContext
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItem
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.IPartitionCubeWorkspaceCollection

class PartitionDSCacheCredibleSnapshot(cube: Cube, subCubeWorkspaces: IPartitionCubeWorkspaceCollection<out AbstractCubeWorkspace>) : IDSCacheCredibleSnapshot {
    override val crediblePartitionPairs: MutableList<BaseCachePartitionPair>
    override val notCrediblePartitions: IntArray

    init {
        // With no status context present, the node is treated as master.
        val isMaster = OlapContext.tryGetContext(OlapStatusContext::class.java)?.isMaster ?: true

        // On a non-master node, or for a cube without DS, every loaded base partition is not
        // credible and no pairs are produced.
        if (cube.requireDS && isMaster) {
            this.crediblePartitionPairs = ArrayList()
            val notCredible = ArrayList<Int>()
            for (basePartitionItem in cube.basePartitionItems) {
                // A base partition with no loaded workspace appears in neither list.
                val baseCubeWorkspace = subCubeWorkspaces.tryGet(basePartitionItem.id) ?: continue
                val cacheItem = cube.getDSCachePartition(basePartitionItem)
                if (cacheItem == EmptyPartitionItem) {
                    notCredible.add(basePartitionItem.id)
                    continue
                }
                val baseVersion = baseCubeWorkspace.resourcePool.dsVersion
                // Version 0 is accepted without looking up the cache workspace.
                if (baseVersion == 0L) {
                    crediblePartitionPairs.add(
                            BaseCachePartitionPair(basePartitionItem.id, cacheItem.id)
                    )
                    continue
                }
                val cacheCubeWorkspace = subCubeWorkspaces.tryGet(cacheItem.id)
                if (cacheCubeWorkspace == null) {
                    notCredible.add(basePartitionItem.id)
                    continue
                }
                // Matching versions are credible: base 3 with cache 3 passes, while base 4 with
                // cache 3 falls through to not credible.
                if (baseVersion == cacheCubeWorkspace.resourcePool.dsVersion) {
                    crediblePartitionPairs.add(
                            BaseCachePartitionPair(basePartitionItem.id, cacheItem.id)
                    )
                    continue
                }
                notCredible.add(basePartitionItem.id)
            }
            notCrediblePartitions = notCredible.toIntArray()
        } else {
            crediblePartitionPairs = ArrayList()
            notCrediblePartitions = cube.basePartitionItems
                    .filter { subCubeWorkspaces.tryGet(it.id) != null }
                    .toIdArray()
        }
    }
}
