/*
 * Creates valid-data bitmaps and the writers that fill them. createMutableBitmap takes either a
 * formal bitmap under the valid-data-rule id or a temporary one from the workspace's row-valid
 * bitmap container. createMutableBitmapWithLock holds the workspace's row-valid write lock only in
 * the temporary case. create and createReBuild choose a partition or basic writer from the cube
 * metadata's partition flag. checkValidFilter rejects a cube with no valid-data rule.
 */
package kd.bos.olapServer2.storages.invalidData

import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapContainer
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapX
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * 有效数据位图写入器。
 */
object InvalidDataBitmapWriter {

    /**
     * 创建一个可修改的<有效数据>位图。
     * @param isFormal 为true时，代表创建一个可供使用的<有效数据>位图，false代表创建一个临时的 <有效数据>位图。
     */
    fun createMutableBitmap(workspace: AbstractCubeWorkspace, isFormal: Boolean): MutableBitmapX {
        val bitmapContainer = workspace.resourcePool.dataStorage.rowValidBitmaps
        return if (isFormal) {
            bitmapContainer.createMutableBitmap(MutableBitmapContainer.VALID_DATA_RULE_UUID)
        } else {
            bitmapContainer.createTmpMutableBitmap()
        }
    }

    /**
     * Runs action on the new bitmap; for a temporary bitmap, creation and action both run under
     * the write lock, which use releases when action returns or throws.
     */
    fun createMutableBitmapWithLock(workspace: AbstractCubeWorkspace, isFormal: Boolean, action: (MutableBitmapX) -> Unit) {
        if (isFormal) {
            action(createMutableBitmap(workspace, isFormal))
        } else {
            //建立临时的<有效数据>位图时，需要持有写锁。
            workspace.rowValidBitmapLock.writeLock.use {
                action(createMutableBitmap(workspace, isFormal))
            }
        }
    }


    fun create(cubeWorkspace: CubeWorkspace): IInvalidDataBitmapWriter {
        // These plain writers get no row-count monitor (null).
        return if (cubeWorkspace.metadata.enabledPartition) InvalidDataPartitionBitmapWriter(cubeWorkspace, null) else InvalidDataBasicBitmapWriter(cubeWorkspace, null)
    }

    /**
     * 创建一个带记录数监视器的重建写入器。
     */
    fun createReBuild(cubeWorkspace: CubeWorkspace): IInvalidDataBitmapRefreshWriter {
       // Each call makes a new monitor, so every rebuild writer starts with no recorded row
       // counts.
       val monitor = InvalidDataRowCountMonitor()
        return if (cubeWorkspace.metadata.enabledPartition) InvalidDataPartitionBitmapRefreshWriter(cubeWorkspace, monitor) else InvalidDataBasicBitmapRefreshWriter(cubeWorkspace, monitor)
    }

    fun checkValidFilter(tmpCube: Cube): IDimensionKeysFilter {
        val validFilter = tmpCube.validDataRules.validFilter
        //确保必然存在<有效数据规则>
        if (validFilter == AlwaysTrueDimensionKeysFilter) {
            // The missing rule shows up as the filter being the AlwaysTrueDimensionKeysFilter
            // object itself; any other filter is returned unchanged, and refreshSetBitMap calls
            // this only as a check.
            throw java.lang.IllegalArgumentException("error,validFilter must not be AlwaysTrueDimensionKeysFilter")
        }
        return validFilter
    }
}
