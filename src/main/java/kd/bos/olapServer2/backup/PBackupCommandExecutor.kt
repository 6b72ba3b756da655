/*
 * Runs one partition backup: builds a CubePBackup, creates and archives a backup for the given
 * date directory and type, and closes it even when that fails.
 */
package kd.bos.olapServer2.backup

import java.io.Closeable

import kd.bos.olapServer2.replication.CubeBackupWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace

internal class PBackupCommandExecutor(
    private val cubeWorkspace: CubeWorkspace,
    private val dateDirName: String,
    private val metadataReadLock: Closeable,
    private val rootPath: String,
    private val cubeBackupWorkspace: CubeBackupWorkspace,
    private val type: String
) {
    fun run() = CubePBackup(cubeWorkspace, metadataReadLock, rootPath, cubeBackupWorkspace).run {
        use {
            it.createAndArchivePBackup(dateDirName, type)
        }
    }
}
