/*
 * Registers a FileBackup for each of the workspace's metadata files found under rootPath/cubeName,
 * plus cube.json when present, each backed up under its bare file name. init schedules a
 * CopyMetadata task group with one task per registered item, each copying its file to the temp
 * folder, with no dependencies given, then runs the base init.
 */
package kd.bos.olapServer2.backup

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.storages.CubeWorkspace

internal class MetadataBackup(workspace: CubeWorkspace, rootPath: String, manager: PBackupManager) :
        DistributedBackup<FileBackup>() {

    init {
        val cubeName = workspace.metadata.name
        workspace.metadataStorage.metaFileNames.forEach {
            val dbFile = Paths.joinToFile(rootPath, cubeName, it)
            // Metadata files missing on disk are skipped rather than failing the backup.
            if (dbFile.exists()) {
                registerProxy(
                        FileBackup(
                                Paths.get(rootPath, cubeName, it).toString(),
                                it,
                                manager
                        )
                )
            }
        }
        val cubeJsonFile = fileSafeConstructor(Paths.get(rootPath, cubeName, "cube.json").toString())
        if (cubeJsonFile.exists()) {
            registerProxy(
                    FileBackup(
                            Paths.get(rootPath, cubeName, "cube.json").toString(),
                            "cube.json",
                            manager
                    )
            )
        }
    }

    override fun init(ctx: BackupContext) {
        val items = proxyItems
        ctx.dependencyTasks.addTaskGroup(
                "CopyMetadata",
                Array(items.size) { i ->
                    val item = items[i]
                    // Each lambda captures its own item, so the tasks can run independently of one
                    // another.
                    val task = { item.copyToTempFolder() }
                    task
                })
        super.init(ctx)
    }
}
