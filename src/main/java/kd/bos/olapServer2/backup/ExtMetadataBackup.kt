/*
 * Backs up a cube's extra metadata files. It creates one FileBackup for each listed file that
 * exists under rootPath/cubeName. Its init first registers a task group that copies each file to
 * the temp folder, then runs each file's own init.
 */
package kd.bos.olapServer2.backup

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.CubeWorkspace

class ExtMetadataBackup(workspace: CubeWorkspace, rootPath:String,manager: PBackupManager):DistributedBackup<FileBackup>() {

    init {
        val cubeName=workspace.metadata.name

        for (metaFile in workspace.metadataStorage.extMetaFileNames) {
            val dbFile= Paths.joinToFile(rootPath,cubeName,metaFile)
            // Listed files that are missing on disk are skipped, so the proxy count can be smaller
            // than the number of names.
            if (dbFile.exists()) {
                registerProxy(FileBackup(Paths.get(rootPath, cubeName,metaFile).toString(),metaFile,manager))
            }
        }
    }
    override fun init(ctx: BackupContext) {
        this@ExtMetadataBackup.proxyItems.let {
            // The group holds one copy task per registered file and is added before super.init
            // initialises the individual items.
            ctx.dependencyTasks.addTaskGroup("CopyExtMetadata", Array(it.size) { i ->
                val item = it[i]
                val task: () -> Unit = { item.copyToTempFolder() }
                task
            })
        }
        super.init(ctx)
    }
}
