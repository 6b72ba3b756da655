/*
 * Rebuilds each partition's row-valid bitmap after validity rules change: it removes the stored
 * valid-data-rule bitmap, then rebuilds row-valid by merging the dropped-member and
 * valid-data-rule bitmaps. Partitioned cubes are handled as one task per partition on a pool,
 * others in sequence, and empty partitions are skipped. Afterwards the rule resource version is
 * bumped, metadata listeners are notified, and dynamically stored caches are rebuilt. Pending
 * cache tasks are cleared first when any dimension has dynamically stored members.
 */
package kd.bos.olapServer2.storages.invalidData

import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.common.DefaultThreadPoolExecutor
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapContainer
import kd.bos.olapServer2.query.ImmutableOrBitmap2
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder
import kd.bos.olapServer2.storages.rowValid.MergeMutableBitmapX

class InvalidDataBitmapCleaner(
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    /**
     * Read once at construction; it decides both the task clearing before cleaning and the cache
     * rebuild after it.
     */
    private val anyDimensionExistAnyDStoredMember =
        cubeWorkspace.metadata.anyDimensionExistAnyDStoredMember

    private fun beforeClean() {
        if (anyDimensionExistAnyDStoredMember) {
            //清空所有任务
            DSCacheRebuilder.removeAllTasks(cubeWorkspace)
        }
    }

    fun clean() {
        beforeClean()
        if (cubeWorkspace.metadata.enabledPartition) {
            DefaultThreadPoolExecutor("InvalidDataBitmapCleaner").use { threadPool ->
                for (partitionWorkspace in cubeWorkspace.partitionWorkspacesWithOutCache) {
                    threadPool.submit {
                        val resourcePool = partitionWorkspace.resourcePool
                        val rowCount = resourcePool.rowCount
                        if (rowCount > 0) {
                            // Removal comes before the merge, so the merge reads the container
                            // after the rule bitmap entry is gone.
                            resourcePool.dataStorage.rowValidBitmaps.remove(MutableBitmapContainer.VALID_DATA_RULE_UUID)
                            mergeToRowValidBitmap(
                                resourcePool.dataStorage.rowValidBitmaps,
                                partitionWorkspace
                            )
                        }
                    }
                }
            }
        } else {
            for (partitionWorkspace in cubeWorkspace.partitionWorkspacesWithOutCache) {
                val resourcePool = partitionWorkspace.resourcePool
                val rowCount = resourcePool.rowCount
                if (rowCount > 0) {
                    resourcePool.dataStorage.rowValidBitmaps.remove(MutableBitmapContainer.VALID_DATA_RULE_UUID)
                    mergeToRowValidBitmap(resourcePool.dataStorage.rowValidBitmaps, partitionWorkspace)
                }
            }
        }
        cubeWorkspace.metadata.validDataRules.let {

            // Incrementing the version marks the rule resource as changed, e.g. version 3 becomes
            // 4.
            it.validDataRuleResourceVersion = it.validDataRuleResourceVersion + 1
        }
        cubeWorkspace.onMetadataUpdated()
        //重建动态计算列存缓存
        DSCacheRebuilder.rebuildAll(olapWorkspace, cubeWorkspace) {
            anyDimensionExistAnyDStoredMember
        }
    }

    /**
     * Combines the dropped-member and valid-data-rule bitmaps with OR over rowCount rows and
     * writes the result into the row-valid bitmap; the predicate accepts every row index.
     */
    internal fun mergeToRowValidBitmap(
        bitmapContainer: MutableBitmapContainer,
        partitionWorkspace: AbstractCubeWorkspace
    ) {
        val droppedBitmap =
            bitmapContainer.createQueryMutableBitmap(MutableBitmapContainer.DROPPED_MEMBER_UUID)
        val validBitmap =
            bitmapContainer.createQueryMutableBitmap(MutableBitmapContainer.VALID_DATA_RULE_UUID)
        val rowValidBitmap = bitmapContainer.createMutableBitmap(MutableBitmapContainer.ROW_VALID_UUID)
        val rowCount = partitionWorkspace.rowCount
        MergeMutableBitmapX(
            rowCount, ImmutableOrBitmap2<IQueryBitmap>(
                droppedBitmap,
                validBitmap
            ),
            rowValidBitmap
        ) { rowIndex -> true }.merge()
    }
}
