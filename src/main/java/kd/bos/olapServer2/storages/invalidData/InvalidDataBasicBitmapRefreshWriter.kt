/*
 * Wraps the basic bitmap writer and adds a second pass for rows appended while the first bitmap
 * was being built. setBitMap delegates directly, and refreshSetBitMap reads the monitor's record
 * of that first pass and extends it. flush and close pass straight through to the monitor. Call
 * setBitMap before refreshSetBitMap so the monitor already holds the workspace.
 */
package kd.bos.olapServer2.storages.invalidData

import java.util.BitSet

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.CubeWorkspace

class InvalidDataBasicBitmapRefreshWriter(cubeWorkspace: CubeWorkspace, private val monitor: InvalidDataRowCountMonitor) : IInvalidDataBitmapRefreshWriter {
    private val basicMonitorWriter = InvalidDataBasicBitmapWriter(cubeWorkspace, monitor)
    override fun setBitMap(tmpCube: Cube, skipPartitions: BitSet) {
        basicMonitorWriter.setBitMap(tmpCube, skipPartitions)
    }

    override fun refreshSetBitMap(tmpCube: Cube) {
        InvalidDataBitmapWriter.checkValidFilter(tmpCube)
        val basicCubeWorkspace = basicMonitorWriter.basicCubeWorkspace
        val newRowCount = basicCubeWorkspace.rowCount
        // Work happens only if the workspace has rows and the monitor reports a change; exactly
        // one tracked workspace, and the very same object, is required.
        if (newRowCount > 0 && monitor.isChange(0, newRowCount)) {
            require(monitor.size == 1)
            val invalidDataBuildWorkspace = monitor.getBasicWorkspace()
            require(invalidDataBuildWorkspace.workspace === basicCubeWorkspace)
            val tmpBitmap = invalidDataBuildWorkspace.tmpBitmap
            val oldRowCount = invalidDataBuildWorkspace.rowCount
            // A missing bitmap means the first pass saw an empty table, so a fresh non-formal
            // bitmap covers every row; otherwise scanning resumes at the old count, e.g. 1000 old
            // and 1200 new rows checks only indexes 1000 to 1199.
            if (tmpBitmap == null) {
                require(oldRowCount == 0L)
                val newBitmap = InvalidDataBitmapWriter.createMutableBitmap(basicCubeWorkspace, false)
                monitor.updateTmpBitmap(invalidDataBuildWorkspace, newBitmap)
                basicMonitorWriter.basicSetBitMap(newBitmap, tmpCube)
            } else {
                require(oldRowCount > 0)
                basicMonitorWriter.basicSetBitMap(tmpBitmap, tmpCube, oldRowCount)
            }
        }
    }

    override fun flush() {
        monitor.flush()
    }

    override fun close() {
        monitor.close()
    }
}
