/*
 * Wraps a CubePBackupExecutor built from the given workspace, optional metadata read lock,
 * database path and backup workspace. Each backup method forwards to it and returns its Long
 * result, and close releases it.
 */
package kd.bos.olapServer2.backup

import java.io.Closeable
import java.io.OutputStream
import kd.bos.olapServer2.replication.CubeBackupWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * 魔方指定目录下的备份实现的封装.
 */
class CubePBackup(workspace: CubeWorkspace, metadataReadLock: Closeable?, databasePath: String, cubeBackupWorkspace: CubeBackupWorkspace) :
    Closeable {
    private val cubePBackupExecutor: CubePBackupExecutor =
        CubePBackupExecutor(workspace, metadataReadLock, databasePath, cubeBackupWorkspace)
    fun createCubeBackup(outputStream: OutputStream): Long {
        return cubePBackupExecutor.createAndPackageBackup(outputStream)
    }
    fun createAndArchivePBackup(dateDirName: String, type: String): Long {
        return cubePBackupExecutor.createAndArchivePBackup(dateDirName, type)
    }
    fun createDifferencePBackup(targetDir: String): Long {
        return cubePBackupExecutor.createDifferencePBackupAndArchive(targetDir)
    }
    override fun close() {
        cubePBackupExecutor.close()
    }
}
