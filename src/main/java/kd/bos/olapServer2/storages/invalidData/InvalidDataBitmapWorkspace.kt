/*
 * Tracks one workspace's temporary valid-data bitmap together with the row count recorded for it,
 * and promotes that bitmap to formal use. renameToFormal merges it with dropped-member rows into
 * the row-valid bitmap, stores it as the valid-data-rule bitmap, and then clears the field.
 */
package kd.bos.olapServer2.storages.invalidData

import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapContainer
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapX
import kd.bos.olapServer2.query.ImmutableOrBitmap2
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.rowValid.MergeMutableBitmapX

import kotlin.jvm.Volatile

class InvalidDataBitmapWorkspace(
        val workspace: AbstractCubeWorkspace,
        /**
         * 当bitmap数据为null时，其值是0。
         * 当bitmap数据有值时，bitmap的记录数等于workspace的记录数。
         */
        val rowCount: Long,
        @Volatile
        private var _tmpBitmap: MutableBitmapX? = null) {

    /**
     * Read-only view of the temporary bitmap; it is replaced through updateTmpBitmap and set to
     * null only by renameToFormal.
     */
    val tmpBitmap: MutableBitmapX?
        get() = _tmpBitmap

    fun updateTmpBitmap(tmpBitmap: MutableBitmapX) {
        this._tmpBitmap = tmpBitmap
    }

    fun cleanTmpBitmap() {
        _tmpBitmap?.delete()
    }

    fun renameToFormal() {
        val bitmapContainer = workspace.resourcePool.dataStorage.rowValidBitmaps

        _tmpBitmap?.run {
            // A metadata offset of -1 skips the whole promotion and leaves the temporary bitmap in
            // the field.
            if (offsetMetadata.offset != -1L) {
                //1.合并搜集临时位图
                val droppedBitmap = bitmapContainer.createQueryMutableBitmap(MutableBitmapContainer.DROPPED_MEMBER_UUID)
                val validBitmap = bitmapContainer.createQueryMutableBitmap(MutableBitmapContainer.VALID_DATA_RULE_UUID)
                val validBitmapWillUpdate = bitmapContainer.createMutableBitmap(MutableBitmapContainer.ROW_VALID_UUID)
                // Covers rowCount rows and writes into the row-valid bitmap, from the union of
                // dropped-member rows and this temporary bitmap; the predicate picks rows whose
                // bit differs between the current valid-data-rule bitmap and the temporary one.
                MergeMutableBitmapX(this@InvalidDataBitmapWorkspace.rowCount, ImmutableOrBitmap2(droppedBitmap, this), validBitmapWillUpdate) { rowNumber ->
                    validBitmap[rowNumber] != this[rowNumber]
                }.merge()

                //2.将临时位图替换为有效数据位图
                bitmapContainer.put(MutableBitmapContainer.VALID_DATA_RULE_UUID, this)
                // After this, a later renameToFormal or cleanTmpBitmap does nothing for this
                // workspace.
                _tmpBitmap = null
            }
        }
    }
}
