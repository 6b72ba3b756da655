/*
 * Describes clearing a cube's cached data for its base partition items and collects directories to
 * delete.
 */
package kd.bos.olapServer2.metadata.events

import java.io.File

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.IPartitionItem

class ClearDSCacheEvent(
    val cube: Cube,
    val basePartitionItems: List<IPartitionItem>
) : MetadataEvent() {

    private var _deleteDirs: MutableList<File>? = null
    val deleteDirs: List<File>? get() = _deleteDirs
    /**
     * The list is created lazily, so deleteDirs is null when nothing was added.
     */
    fun addDeleteDir(deleteDir: File) {
        if (_deleteDirs == null) {
            _deleteDirs = mutableListOf()
        }
        _deleteDirs!!.add(deleteDir)
    }
}
