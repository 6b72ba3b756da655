/*
 * Runs one cube backup request and streams the result to a caller-supplied output stream. The
 * short constructor derives the backup workspace from rootPath plus a "backup" subdirectory. The
 * long constructor takes that workspace directly. run builds a CubePBackup from the stored
 * workspace, read lock and paths, returns its createCubeBackup result, and closes it through use,
 * including when an exception is thrown.
 */
package kd.bos.olapServer2.backup

import java.io.Closeable
import java.io.OutputStream

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.replication.CubeBackupWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace

class BackupCommandExecutor {

    private val cubeWorkspace: CubeWorkspace
    private val webStream: OutputStream
    private val metadataReadLock: Closeable
    private val rootPath: String
    private val cubeBackupWorkspace: CubeBackupWorkspace

    constructor(
        command: BackupCommandInfo,
        cubeWorkspace: CubeWorkspace,
        webStream: OutputStream,
        metadataReadLock: Closeable,
        rootPath: String
    ) : this(
        command,
        cubeWorkspace,
        webStream,
        metadataReadLock,
        rootPath,
        CubeBackupWorkspace.create(Paths.get(rootPath, "backup").toString())
    )

    constructor(
        command: BackupCommandInfo,
        cubeWorkspace: CubeWorkspace,
        webStream: OutputStream,
        metadataReadLock: Closeable,
        rootPath: String,
        cubeBackupWorkspace: CubeBackupWorkspace
    ) {
        this.cubeWorkspace = cubeWorkspace
        this.webStream = webStream
        this.metadataReadLock = metadataReadLock
        this.rootPath = rootPath
        this.cubeBackupWorkspace = cubeBackupWorkspace
    }

    fun run(): Long {
        // A new CubePBackup is created and closed on every call, so no backup state carries over
        // between runs.
        CubePBackup(cubeWorkspace, metadataReadLock, rootPath, cubeBackupWorkspace).use { backup -> return backup.createCubeBackup(webStream) }
    }
}
