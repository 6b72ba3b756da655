/*
 * Registers backup proxies for a cube partition's row-valid bitmap files and schedules their
 * copies. At construction it looks for rowValid.dat under rootPath/cube/partitionKey. If that file
 * exists, it registers one FileBackup for each numbered key file and each numbered dat file. init
 * then adds a task group that copies every proxy to the temp folder, and after that runs the
 * parent's init.
 */
package kd.bos.olapServer2.backup

import java.nio.file.Files

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

class RowValidBitmapBackup(
    workspace: AbstractCubeWorkspace,
    private val rootPath: String,
    private val manager: PBackupManager) : DistributedBackup<FileBackup>() {

    companion object {
        fun requireBackupFile(path: String): Boolean {
            val rowValidDataFilePath = "rowValid.dat"
            val rowValidDataFile = Paths.get(path, rowValidDataFilePath)
            return Files.exists(rowValidDataFile)
        }
    }

    private val partitionKey: String = BackupConstant.getPartitionKey(workspace)

    init {
        val cubeName = workspace.metadata.name
        val path = Paths.get(rootPath, cubeName, partitionKey).toString()
        // Without rowValid.dat nothing is registered, so init later adds a task group with no
        // tasks.
        if (requireBackupFile(path)) {
            registerFileItem(path, cubeName, partitionKey, "rowValid", "key")
            registerFileItem(path, cubeName, partitionKey, "rowValid", "dat")
        }
    }

    private fun registerFileItem(path: String, cubeName: String, partitionKey: String, prefix: String, extension: String) {
        val bitArrayIndexCount = BackupConstant.getFileCount(path, prefix, extension)
        for (index in 0 until bitArrayIndexCount) {
            // Index 0 takes the bare name, so a count of 3 for dat gives rowValid.dat,
            // rowValid1.dat and rowValid2.dat.
            val relativePath = Paths.get(prefix + (if (index == 0) "" else index.toString()) + "." + extension).toString()
            val rowValidBitmapIndex = FileBackup(Paths.get(rootPath, cubeName, partitionKey, relativePath).toString(), relativePath, manager)
            registerProxy(rowValidBitmapIndex)
        }
    }

    override fun init(ctx: BackupContext) {
        val items = proxyItems
        ctx.dependencyTasks.addTaskGroup("CopyPartitionRowValidBitmap_$partitionKey", Array<() -> Unit>(items.size) { i ->
            val item = items[i]
            fun() { item.copyToTempFolder() }
        })
        super.init(ctx)
    }
}
