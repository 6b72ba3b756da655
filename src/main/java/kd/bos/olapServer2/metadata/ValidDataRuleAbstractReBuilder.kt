/*
 * Rebuilds a cube's invalid-data bitmaps and valid data rule metadata, with subclasses supplying
 * the bitmap writes, version capture and metadata update. build collects version info and writes a
 * temporary bitmap under the metadata read lock, then under the write lock commits only if the
 * rule resource version is unchanged. A commit flushes the writer, updates metadata and bumps the
 * version; on success the dynamic stored caches are rebuilt.
 */
package kd.bos.olapServer2.metadata

import java.util.BitSet

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder
import kd.bos.olapServer2.storages.invalidData.IInvalidDataBitmapRefreshWriter
import kd.bos.olapServer2.storages.invalidData.InvalidDataBitmapWriter
import kd.bos.olapServer2.tools.Res

import kotlin.io.use

/**
 * 实现有效性规则的重建机制，Bitmap数据的写入和元数据的更新委托子类完成。
 * @param rebuildCubeWorkspace 在rebuildCubeWorkspace的描述中重建所有与Cube相关的数据
 */
abstract class ValidDataRuleAbstractReBuilder(
        private val olapWorkspace: OlapWorkspace,
        protected val rebuildCubeWorkspace: CubeWorkspace) {
    /**
     * Runs under the write lock just before commit; by default it drops pending dynamic stored
     * cache tasks for the cube.
     */
    protected open fun beforeRebuild() {
        DSCacheRebuilder.removeAllTasks(rebuildCubeWorkspace)
    }

    abstract fun setBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube, skipPartitions: BitSet)
    /**
     * Called under the write lock only when needRefresh reports that the row count moved since
     * collectVersionInfo.
     */
    abstract fun refreshSetBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube)
    abstract fun collectVersionInfo(): ValidDataRuleVersionInfo
    abstract fun updateValidDataRuleMetadata()

    /**
     * 有效性规则的重建，失败时最多尝试5次。
     */
    fun build() {
        var tryCount = 0
        var isSuccess = false
        // The count is tested before it is incremented, so attempts run with tryCount 0 through 4,
        // five in all.
        while (!isSuccess && tryCount++ < 5) {
            // Each attempt gets a new rebuild writer, closed when the attempt ends whether or not
            // it committed.
            InvalidDataBitmapWriter.createReBuild(rebuildCubeWorkspace).use { tmpWriter ->
                val partitionItemsVersionInfo = rebuildCubeWorkspace.metadataLock.enterRead {
                    //读取最新的有效性规则版本信息
                    collectVersionInfo().also {
                        //按照该版本重建Bitmap数据
                        setBitMap(tmpWriter, it.tmpCube, it.skipPartitions)
                    }
                }
                val oldValidDataRuleResourceVersion = partitionItemsVersionInfo.oldValidDataRuleResourceVersion
                if (oldValidDataRuleResourceVersion == rebuildCubeWorkspace.metadata.validDataRules.validDataRuleResourceVersion) {
                    rebuildCubeWorkspace.metadataLock.enterWrite {
                        // Checked again inside the write lock because another rebuild may have
                        // committed and bumped the version after the first check.
                        if (oldValidDataRuleResourceVersion == rebuildCubeWorkspace.metadata.validDataRules.validDataRuleResourceVersion) {
                            beforeRebuild()
                            if (partitionItemsVersionInfo.needRefresh(rebuildCubeWorkspace.rowCount)) {
                                refreshSetBitMap(tmpWriter, partitionItemsVersionInfo.tmpCube)
                            }
                            tmpWriter.flush()
                            updateValidDataRuleMetadata()
                            rebuildCubeWorkspace.onMetadataUpdated()
                            // Bumping the version makes any rebuild that collected the old version
                            // fail its check and retry.
                            rebuildCubeWorkspace.metadata.validDataRules.validDataRuleResourceVersion++
                            isSuccess = true
                        }
                    }
                }
            }
            if (!isSuccess) {
                //如果更新版本失败，需要重新获取新版本，按照新版本重新组织Bitmap数据
                Thread.sleep(1000)
            }
        }
        if (isSuccess) {
            //可以更新动态维缓存了
            DSCacheRebuilder.rebuildAll(olapWorkspace, rebuildCubeWorkspace) { rebuildCubeWorkspace.metadata.anyDimensionExistAnyDStoredMember }
        } else {
            //多次重试仍未成功，抛出异常，由调用方换个时间重试。
            throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_2)
        }
    }

    /**
     * 有效性同步中，在需要同步的维度和成员发生变更，导致相关数据需要更新Bitmap。
     * 通过该类收集所有版本信息用来更新Bitmap和元数据。
     */
    class ValidDataRuleVersionInfo(val oldValidDataRuleResourceVersion: Long,
                                   val tmpCube: Cube, private val oldRowCount: Long,
                                   val skipPartitions: BitSet,
                                   var needRefresh: (Long) -> Boolean = { it != oldRowCount })
}
