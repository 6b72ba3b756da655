/*
 * Keeps one record per partition workspace, in the order added, holding the row count given when
 * it was added and its temporary invalid-data bitmap. Callers look records up by that index; flush
 * renames every record to formal and close cleans every temporary bitmap.
 */
package kd.bos.olapServer2.storages.invalidData

import java.io.Closeable
import java.io.Flushable

import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapX
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

/**
 * 记录各分区工作空间的行数及其临时无效数据位图
 */
class InvalidDataRowCountMonitor : Flushable, Closeable {
    private val workspaces: MutableList<InvalidDataBitmapWorkspace>

    init {
        workspaces = ArrayList()
    }

    fun getBasicWorkspace(): InvalidDataBitmapWorkspace {
        // Index 0 is the first workspace added; this throws if none was added.
        return workspaces[0]
    }

    fun getWorkspace(index: Int): InvalidDataBitmapWorkspace{
        return workspaces[index]
    }

    val size: Int
        get() = workspaces.size

    fun addWorkspace(subWorkspace: AbstractCubeWorkspace, rowCount: Long): InvalidDataBitmapWorkspace {
        val workspace = InvalidDataBitmapWorkspace(subWorkspace, rowCount)
        workspaces.add(workspace)
        return workspace
    }

    fun updateTmpBitmap(workspace: InvalidDataBitmapWorkspace?, tmpBitmap: MutableBitmapX) {
        workspace?.updateTmpBitmap(tmpBitmap)
    }

    /**
     * True when the row count recorded at add time differs from newRowCount, e.g. 100 recorded and
     * 120 now gives true.
     */
    fun isChange(index: Int, newRowCount: Long): Boolean {
        return workspaces[index].rowCount != newRowCount
    }

    override fun flush() {
        for (workspace in workspaces) {
            workspace.renameToFormal()
        }
    }

    override fun close() {
        for (workspace in workspaces) {
            workspace.cleanTmpBitmap()
        }
    }
}
