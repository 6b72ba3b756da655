/*
 * Contract for a redo record that restores a cube from redo and backup paths.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.storages.OlapWorkspace

interface ICubeRecoverRecord: IRedoRecord {
    // 恢复cube
    fun recoveryCube(olapWorkspace: OlapWorkspace, redoPath: String, backupPath: String, pageLsn: Long, isIncrement: Boolean)
}
