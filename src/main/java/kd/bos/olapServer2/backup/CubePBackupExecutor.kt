/*
 * Builds a cube backup that is incremental against the last backup record: at construction, each
 * component (metadata, extended metadata, each non-empty partition) either reuses the earlier
 * backup file when its stored version matches the current one, or gets a PBackupManager and backup
 * items that write a new file in a temp directory. Each public create method first runs
 * createDifferencePBackup, which produces the new files, and then packages them to a stream, moves
 * them to a directory, or moves them and records a PBackupRecord. The reused and the newly written
 * entries are kept apart, and a record needs exactly one source per component. The companion
 * merges freshly produced files into an existing record's date directory.
 */
package kd.bos.olapServer2.backup

import java.io.Closeable
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.metadata.partitions.CachePartitionItem
import kd.bos.olapServer2.replication.CubeBackupWorkspace
import kd.bos.olapServer2.replication.PBackupRecord
import kd.bos.olapServer2.replication.ReferencePBackup
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.tools.FileTools

class CubePBackupExecutor(
    private val workspace: CubeWorkspace,
    private var metadataReadLock: Closeable?,
    private val databasePath: String,
    private val cubeBackupWorkspace: CubeBackupWorkspace) : Closeable {

    private val cube = workspace.metadata
    /**
     * Registry of every backup item that must write data; it is started by copyAndZipFile and
     * closed with this executor.
     */
    private val items = DistributedBackup<IBackupItem>()
    /**
     * Scratch directory under which each component gets its own subdirectory; close deletes it.
     */
    private val tempBackDir = ITempFolder.createTempDirectory(cube.name).toString()
    /**
     * One manager per component whose file is written fresh in this run, in registration order:
     * metadata, extended metadata, then partitions.
     */
    private val targetPBackupManagers = mutableListOf<PBackupManager>()
    /**
     * Components whose earlier backup file is reused unchanged, keyed by "metaData", "extMetadata"
     * or the partition key.
     */
    private val referencePBackFilePath = mutableMapOf<String, ReferencePBackup>()

    private val cubeBackupPath = cubeBackupWorkspace.cubeBackupPath
    private val pakExecutor = CubePackagePBackupExecutor(cubeBackupWorkspace)

    init {
        // With no previous record the map is empty, so every component is written fresh.
        val versionAndPathMap = cubeBackupWorkspace.lastBackupRecord?.let {
            PBackupRecord.toVersionAndPathMap(it, cubeBackupPath)
        } ?: emptyMap()

        // Registration only queues work; nothing is copied until a create method runs.
        registerMetadataBackup(versionAndPathMap)

        registerExtMetadataBackup(versionAndPathMap)
        registerPartitionBackup(versionAndPathMap)
    }

    private fun createDifferencePBackup() : Long {
        // The transaction id is read before copying starts, so the returned id never postdates the
        // data being backed up.
        val transTid = workspace.transactionManager.lastCommittedTransactionId
        val ct = OlapContext.tryGetContext(ICancellable::class.java)
        // Backup tasks need an ICancellable in OlapContext; when the caller has none, a fresh
        // token is pushed and popped in finally so the context is left as it was.
        if (ct == null) {
            val myCt = CancellableToken.createCancellable()
            OlapContext.push(myCt)
            try {
                BackupContext(workspace.metadata.name).use { ctx ->
                    copyAndZipFile(ctx)
                    // The metadata read lock is held until the dependency tasks finish and is then
                    // released before waiting on compression, so metadata changes are blocked only
                    // during the copy phase.
                    ctx.dependencyTasks.submitAndWaitTasks()
                    metadataReadLock?.let {
                        it.close()
                        // Clearing the field makes a second create call skip closing the lock
                        // again.
                        metadataReadLock = null
                    }
                    ctx.zipQueue.waitTasks()
                }
            } finally {
                OlapContext.pop(myCt)
            }
        } else {
            BackupContext(workspace.metadata.name).use { ctx ->
                copyAndZipFile(ctx)
                ctx.dependencyTasks.submitAndWaitTasks()
                metadataReadLock?.let {
                    it.close()
                    metadataReadLock = null
                }
                ctx.zipQueue.waitTasks()
            }
        }
        return transTid
    }

    /**
     * items.init starts the registered items on the context, copying low-level files and
     * compressing them concurrently.
     */
    private fun copyAndZipFile(ctx: BackupContext) {
        // 并发拷贝低层文件 & 压缩
        items.init(ctx)
    }

    fun createAndPackageBackup(outputStream: OutputStream) : Long {
        val tid = createDifferencePBackup()
        // Reused files are packaged under their own file names, next to the freshly written ones.
        val refreshPBackup = referencePBackFilePath.map {
            val file = it.value.filePath.toFile()
            ArchiveFile(file, file.name)
        }
        // A manager whose target file was never produced is left out of the package.
        val pakPBackup = targetPBackupManagers.map { ArchiveFile(it.targetPBackup) }.filter { it.file.exists() }
        pakExecutor.packageBackup(
            outputStream, tid, cubeBackupWorkspace.fileVersion, refreshPBackup + pakPBackup, tempBackDir)
        return tid
    }

    /**
     * Only freshly written files are moved; reused files stay where they are, and no record is
     * added.
     */
    fun createDifferencePBackupAndArchive(targetDir: String): Long {
        targetDir.fileSafeConstructor().mkdirs()
        val tid = createDifferencePBackup()
        targetPBackupManagers.forEach {
            val pBackupFile = it.targetPBackup
            val fileName = pBackupFile.name
            if(pBackupFile.exists()) {
                val targetFile = Paths.get(targetDir, fileName).toFile()
                FileTools.moveFile(pBackupFile, targetFile)
            }
        }
        return tid
    }

    fun createAndArchivePBackup(targetDir: String, type: String): Long {
        val tid = createDifferencePBackup()

        var metadataName: String? = null
        var extMetadataName: String? = null
        val partitions = mutableMapOf<String, String>()
        // Files go under the cube backup path, but the record stores paths relative to it, for
        // example targetDir plus the file name.
        val targetPath = Paths.get(cubeBackupPath, targetDir)
        var needCreateDir = true
        targetPBackupManagers.forEach {
            val pBackupFile = it.targetPBackup
            val fileName = pBackupFile.name
            val relativePath = Paths.get(targetDir, fileName).toString()
            if(pBackupFile.exists()) {
                when (it.name) {
                    "metaData" -> metadataName = relativePath
                    "extMetadata" -> extMetadataName = relativePath
                    else -> partitions[it.name] = relativePath
                }

                // The target directory is created lazily, only once and only if at least one fresh
                // file exists.
                if(needCreateDir) {
                    targetPath.toFile().mkdirs()
                    needCreateDir = false
                }

                val targetFile = Paths.get(targetPath.toString(), fileName).toFile()
                FileTools.moveFile(pBackupFile, targetFile)
            }
        }

        // The require checks enforce that no component is both rewritten and reused; a duplicate
        // throws IllegalArgumentException after the fresh files have already been moved.
        referencePBackFilePath.forEach {
            when (it.key) {
                "metaData" -> {
                    require(metadataName == null)
                    metadataName = it.value.relativePath
                }
                "extMetadata" -> {
                    require(extMetadataName == null)
                    extMetadataName = it.value.relativePath
                }
                else -> {
                    require(partitions[it.key] == null)
                    partitions[it.key] = it.value.relativePath
                }
            }
        }
        // A record is invalid without metadata, whether it is fresh or reused.
        require(metadataName != null)
        val record = PBackupRecord(targetDir, cubeBackupWorkspace.fileVersion, metadataName!!,
            extMetadataName, tid, type)
        record.partitions.putAll(partitions)
        cubeBackupWorkspace.addPBackupRecord(record)
        return tid
    }

    private fun registerPartitionBackup(versionAndPathMap: Map<String, ReferencePBackup>) {
        if(cube.enabledPartition) {
            workspace.partitionWorkspaces.forEach { s ->
                require(s is PartitionCubeWorkspace)
                val partInfoStr = s.partitionItem.key.let {
                    // An empty partition key is stored under "notPartition", the same key used
                    // when partitioning is disabled.
                    if (it.isEmpty()) "notPartition" else it
                }
                val existPartitionVersionAndPath = versionAndPathMap[partInfoStr]
                // 排除缓存分区
                if (!partInfoStr.contains(CachePartitionItem.key)) {
                    registerPartitionBackupCore(s, partInfoStr, existPartitionVersionAndPath)
                }
            }
        } else {
            // With partitioning disabled, only the first workspace is backed up; an empty list
            // makes first throw.
            val basicWorkspace = workspace.partitionWorkspaces.first()
            val partInfoStr = "notPartition"
            val existNotPartitionVersionAndPath = versionAndPathMap[partInfoStr]
            registerPartitionBackupCore(basicWorkspace, partInfoStr, existNotPartitionVersionAndPath)
        }
    }

    private fun registerPartitionBackupCore(basicWorkspace: AbstractCubeWorkspace, partitionKey: String,
                                            rPBackup: ReferencePBackup?) {

        // Partitions with no rows register nothing, so they are absent from both maps and from any
        // record built later.
        if (basicWorkspace.rowCount > 0) {
            val partitionVersion = basicWorkspace.dataVersion
            // 可以直接复用以前的版本文件
            if(rPBackup != null && rPBackup.version == partitionVersion) {
                referencePBackFilePath[partitionKey] = rPBackup
            } else {
                val partitionTempDir = getOrCreatePBackupDir(tempBackDir, partitionKey)
                val pBackupManager = PBackupManager(partitionVersion, partitionTempDir, partitionKey,
                    if(basicWorkspace is PartitionCubeWorkspace) basicWorkspace.partitionItem.id else 0)
                targetPBackupManagers.add(pBackupManager)
                registerPartitionFile(basicWorkspace, pBackupManager)
            }
        }
    }

    /**
     * The three items for one partition share the data lock and the manager, so they write into
     * the same backup file; the measures item also takes the keys item.
     */
    private fun registerPartitionFile(subWorkspace: AbstractCubeWorkspace, pBackupManager: PBackupManager) {
        val dataLock = subWorkspace.dataLock
        val rowValidBitmapItem = RowValidBitmapBackup(subWorkspace, databasePath, pBackupManager)
        val keyItem = KeysBackup(subWorkspace, dataLock, pBackupManager)
        val measureItem = MeasuresBackup(dataLock, keyItem, subWorkspace, databasePath, pBackupManager)
        items.let {
            it.registerProxy(rowValidBitmapItem)
            it.registerProxy(keyItem)
            it.registerProxy(measureItem)
        }
    }

    private fun registerExtMetadataBackup(versionAndPathMap: Map<String, ReferencePBackup>) {
        val extMetaVersionAndPath = versionAndPathMap["extMetadata"]
        // Extended metadata is versioned separately from cube metadata, by extMetaVersion rather
        // than changeVersion.
        val extMetaVersion = workspace.metadataStorage.extMetaVersion
        if (extMetaVersionAndPath != null && extMetaVersionAndPath.version == extMetaVersion) {
            referencePBackFilePath["extMetadata"] = extMetaVersionAndPath
        } else {
            val metaTempDir = getOrCreatePBackupDir(tempBackDir, "extMetadata")
            val pBackupManager = PBackupManager(extMetaVersion, metaTempDir, "extMetadata")
            targetPBackupManagers.add(pBackupManager)
            items.registerProxy(ExtMetadataBackup(workspace, databasePath, pBackupManager))
        }
    }

    private fun registerMetadataBackup(versionAndPathMap: Map<String, ReferencePBackup>) {
        val metaVersionAndPath = versionAndPathMap["metaData"]
        // Metadata reuse is decided by the cube's changeVersion.
        if (metaVersionAndPath != null && metaVersionAndPath.version == cube.changeVersion) {
            referencePBackFilePath["metaData"] = metaVersionAndPath
        } else {
            val metaTempDir = getOrCreatePBackupDir(tempBackDir, "metaData")
            val pBackupManager = PBackupManager(cube.changeVersion, metaTempDir, "metaData")
            targetPBackupManagers.add(pBackupManager)
            items.registerProxy(MetadataBackup(workspace, databasePath, pBackupManager))
        }
    }

    /**
     * Closing discards the temp directory, so files not yet moved or packaged are lost.
     */
    override fun close() {
        items.close()
        FileTools.deleteDir(tempBackDir.fileSafeConstructor())
    }

    private fun getOrCreatePBackupDir(tempDir: String, partition: String) : String {
        return FileTools.getOrCreateDir(tempDir, partition)
    }

    companion object {

        /**
         * Merges newly produced backup files into an existing record, keeping its date, backup
         * version and type but taking curTid as the transaction id. Each new file is keyed by the
         * component name that PBackupManager.getNameAndVersion reads from its file name.
         */
        fun replacePBackup(backupPath: String, cubeName: String, oldRecord: PBackupRecord,
                           newFiles: Array<File>, curTid: Long, allPartitionReplace: Boolean) : PBackupRecord {
            val newPBackups = newFiles.associateBy { PBackupManager.getNameAndVersion(it.name).first }
            val date = oldRecord.date
            var metadata = oldRecord.metadata
            var extMetadata = oldRecord.extMetadata
            val partitionMap =  mutableMapOf<String, String>()
            val cubeBackup = Paths.get(backupPath, cubeName).toString()
            // Only old files whose absolute path contains the record's date count as owned by this
            // record; files referenced from older backup directories are never deleted.
            val oldPBackups = PBackupRecord.toVersionAndPathMap(oldRecord, cubeBackup).filter { it.value.filePath.toFile().absolutePath
                .contains(date) }
            // 1. 在覆盖写之前清理旧文件
            clearOldPBackupFile(cubeName, backupPath, oldPBackups, newPBackups, allPartitionReplace)

            // 2. 覆盖拷贝文件。如果是替换所有分区备份则不需要拷贝原有分区备份路径，否则需要拷贝默认不依赖本次备份更新的分区备份路径
            if (!allPartitionReplace) {
                // For a partial replace, partitions without a new file keep their old paths; for a
                // full replace, only partitions with a new file stay in the record.
                partitionMap.putAll(oldRecord.partitions)
            }
            newPBackups.forEach { (partition, file) ->
                val newFileName = file.name
                val targetPBackup = Paths.get(date, newFileName).toString()
                when (partition) {
                    "metaData" -> {
                        // A file name equal to the stored one means the same version, so the old
                        // path is kept and the new file is not moved.
                        metadata = if (newFileName != Paths.get(oldRecord.metadata).toFile().name) {
                            copyFile(backupPath, cubeName, date, file, targetPBackup)
                            targetPBackup
                        } else {
                            oldRecord.metadata
                        }
                    }
                    "extMetadata" -> {
                        // Extended metadata may be absent from the old record, in which case the
                        // new file is always moved in.
                        extMetadata = if (oldRecord.extMetadata != null && newFileName ==
                            Paths.get(oldRecord.extMetadata).toFile().name) {
                            oldRecord.extMetadata
                        } else {
                            copyFile(backupPath, cubeName, date, file, targetPBackup)
                            targetPBackup
                        }
                    }
                    else -> {
                        // For example, if the old record maps partition p to a file in the date
                        // directory and the new file's name differs, the new file is moved into
                        // that directory and p points to it.
                        val p = oldRecord.partitions[partition]
                        if (p != null && newFileName == Paths.get(p).toFile().name) {
                            // 可以直接复用旧文件
                            partitionMap[partition] = p
                        } else {
                            copyFile(backupPath, cubeName, date, file, targetPBackup)
                            partitionMap[partition] = targetPBackup
                        }
                    }
                }
            }
            // The old record is not modified; the caller gets a new record.
            val record = PBackupRecord(oldRecord.date, oldRecord.backupVersion,
                metadata, extMetadata, curTid, oldRecord.backupType)
            record.partitions.putAll(partitionMap)
            return record
        }

        private fun clearOldPBackupFile(
            cubeName: String,
            backupPath: String,
            oldPBackups: Map<String, ReferencePBackup>,
            newPBackups: Map<String, File>,
            allPartitionReplace: Boolean) {
            // On a full replace, every owned old file is deleted unless a new file for the same
            // key has the same name; this includes partitions that have no new file.
            if (allPartitionReplace) {
                oldPBackups.forEach {
                    val newPBackup = newPBackups[it.key]
                    if (newPBackup != null && newPBackup.name == it.value.filePath.toFile().name) {
                        // 存在不需要清理
                        return@forEach
                    }
                    Files.deleteIfExists(Paths.get(backupPath, cubeName, it.value.relativePath))
                }
            } else {
                // On a partial replace, an old file is deleted only when its key has a new file
                // with a different name.
                newPBackups.forEach {
                    val newName = it.value.name
                    val oldPBackup = oldPBackups[it.key]
                    if (oldPBackup != null && oldPBackup.filePath.toFile().name != newName) {
                        Files.deleteIfExists(Paths.get(backupPath, cubeName, oldPBackup.relativePath))
                    }
                }
            }
        }

        /**
         * Despite its name, the source file is moved rather than copied, after the date directory
         * is created when it is missing.
         */
        private fun copyFile(backupPath: String, cubeName: String, date: String, sourceFile: File, targetPBackup: String) {
            val file = Paths.get(backupPath, cubeName, date).toFile()
            if (!file.exists()) {
                file.mkdirs()
            }
            val targetFile = Paths.joinToFile(backupPath, cubeName, targetPBackup)
            FileTools.moveFile(sourceFile, targetFile)
        }
    }
}
