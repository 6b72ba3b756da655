/*
 * Wraps replication tasks: it reads and writes recovery control files that hold LSN ranges, parses
 * redo logs, runs a full backup or full recovery, and packages backups into a target directory or
 * a single file. The class holds no fields, so each public method stands alone. Backup and
 * recovery first make sure an ICancellable is present in OlapContext. If none is present, they
 * push a fresh token and pop it afterwards. packageTotalBackup copies the full-backup files into a
 * timestamped folder and records its LSN range. It then copies each cube's backup files, and for
 * partition backups it also follows references into other date folders through
 * copyReferencePBackup.
 */
package kd.bos.olapServer2.tools

import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date

import kd.bos.olapServer2.backup.CubePackagePBackupExecutor
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.replication.BackupRecordMetadataBuilderV4
import kd.bos.olapServer2.replication.BackupRecordV3
import kd.bos.olapServer2.replication.ControlConfig
import kd.bos.olapServer2.replication.ControlHead
import kd.bos.olapServer2.replication.CubeBackupWorkspace
import kd.bos.olapServer2.replication.CubeMapFileContainer
import kd.bos.olapServer2.replication.OlapBackup
import kd.bos.olapServer2.replication.OlapControlFile
import kd.bos.olapServer2.replication.OlapRecovery
import kd.bos.olapServer2.replication.PBackupRecord
import kd.bos.olapServer2.replication.WritedRedoFile
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

class ReplicationTool {

    /** 读取LSN恢复控制文件 */
    fun readLSNControl(controlFilePath: String): Pair<Long, Long>? {
        // A missing file gives null instead of an error; otherwise the pair is (recoveryStartLSN,
        // recoveryEndLSN).
        return if (fileSafeConstructor(controlFilePath).exists()) {
            val controlConfig = ControlConfig.readControlConfig(controlFilePath)
            Pair(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN)
        } else {
            null
        }
    }

    /** 更新LSN恢复控制文件，checkPointLSN传-1 */
    fun updateLSNControl(controlFilePath: String, recoveryStartLSN: Long, recoveryEndLSN: Long) {
        // Writes a plain control config whose checkpoint LSN is fixed at -1, as the method comment
        // asks.
        ControlConfig(recoveryStartLSN, recoveryEndLSN, -1L).save(controlFilePath)
    }

    /** 读取 Olap 恢复控制文件 */
    fun readOlapControl(controlFilePath: String): Triple<Long, Long, Long>? {
        // The triple is ordered start, end, checkpoint, and a missing file gives null.
        return if (fileSafeConstructor(controlFilePath).exists()) {
            val controlConfig = OlapControlFile.readOlapControl(controlFilePath).controlConfig
            Triple(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN, controlConfig.checkPointLSN)
        } else {
            null
        }
    }

    /** 更新 Olap 恢复控制文件 */
    fun updateOlapControl(
        controlFilePath: String,
        recoveryStartLSN: Long,
        recoveryEndLSN: Long,
        checkPointLSN: Long
    ) {
        // Writes a default ControlHead alongside the given LSNs.
        OlapControlFile(
            ControlConfig(
                recoveryStartLSN,
                recoveryEndLSN,
                checkPointLSN
            ),
            ControlHead()
        ).save(controlFilePath, true)
    }

    /** 根据 Redo 文件的最后 LSN 更新 Olap 恢复控制文件 */
    fun updateOlapControl(controlFilePath: String, redoPath: String) {
        val redoFileDir = Paths.toFile(redoPath)
        // A missing path fails with IllegalArgumentException, before the directory and redo-file
        // checks.
        require(redoFileDir.exists())
        if (redoFileDir.isFile) throw RuntimeException("$redoFileDir is a file, but required a directory.")
        // The directory must hold at least one regular file ending in ".redo" before its last LSN
        // is read.
        if (!redoFileDir.listFiles()!!.any { it.isFile && it.name.endsWith(".redo") })
            throw RuntimeException("$redoFileDir not any redo file.")
        val lsn = WritedRedoFile.getRedoFileLastLSN(redoPath)
        // All three LSNs are set to the last redo LSN; for example, a last LSN of 1200 is saved as
        // (1200, 1200, 1200).
        updateOlapControl(controlFilePath, lsn, lsn, lsn)
    }

    /** 解析 Redo */
    fun parseRedo(startLSN: Long, endLSN: Long, redoPath: String, parseFilePath: String) {
        val redoParser = RedoParser(startLSN, endLSN, redoPath, parseFilePath)
        redoParser.parse()
    }

    fun totalBackup(databasePath: String, backupPath: String) {
        val olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(databasePath), databasePath)
        val backupDir = fileSafeConstructor(backupPath)
        if (backupDir.isFile) throw RuntimeException("$backupPath is a file, but required a directory.")
        // Creates the backup directory and any missing parents.
        if (!backupDir.exists()) backupDir.mkdirs()

        // Reuses a cancellation token already in the context; only when there is none is a local
        // token pushed for the duration of the backup.
        val ct = OlapContext.tryGetContext(ICancellable::class.java)
        if (ct == null) {
            val myCt = CancellableToken.createCancellable()
            OlapContext.push(myCt)
            try {
                OlapBackup.backup(olapWorkspace, backupPath)
            } finally {
                // Popping in finally keeps the local token from staying in the context when the
                // backup throws.
                OlapContext.pop(myCt)
            }
        } else {
            OlapBackup.backup(olapWorkspace, backupPath)
        }
    }

    fun packageTotalBackup(backupPath: String, totalBackupPath: String, targetPath: String) {
        val totalBackupDir = fileSafeConstructor(totalBackupPath)
        // The full-backup source must be an existing directory, not a file.
        if (!totalBackupDir.exists() || totalBackupDir.isFile) {
            throw RuntimeException("The $totalBackupPath directory is not found.")
        }

        // The folder name is the current time as fourteen digits followed by "-total"; it also
        // serves as the record key added below.
        val dirName = SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + "-total"
        val targetDir = Paths.get(targetPath, "total", dirName).toFile()
        if (!targetDir.exists()) targetDir.mkdirs()

        // 复制3个文件到total目录
        val files = arrayOf("index.json", "olap.control", "totalBackup.json")
        // The files are copied first, because the LSN range below is read from the copied
        // olap.control in the target folder.
        for (fileName in files) {
            val srcFile = Paths.get(totalBackupDir.absolutePath, fileName).toFile()
            val targetFile = Paths.get(targetDir.absolutePath, fileName).toFile()
            FileTools.copyFileByChannel(srcFile, targetFile)
        }

        // 处理records：从olap.control提取LSN范围
        val controlConfig = OlapControlFile.readOlapControl(Paths.get(targetDir.absolutePath, "olap.control").toString()).controlConfig
        // Adds one record for the new folder, holding the start and end LSN from the control file,
        // and saves the record metadata under targetPath.
        val v = BackupRecordMetadataBuilderV4(targetPath)
        v.backupRecords.add(BackupRecordV3(dirName, controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN))
        v.save()

        // 处理total
        val totalBackup = Paths.get(totalBackupDir.absolutePath, "totalBackup.json").toFile()
        // This check comes after the copy loop above, which already handled totalBackup.json.
        if (!totalBackup.exists()) {
            throw FileNotFoundException("$totalBackup not found")
        }

        // Reads the cube map from the full-backup folder; each entry maps a cube name to a
        // descriptor with a fileName and a partitionBackup flag.
        val totalBackupBuilderV1 = CubeMapFileContainer(totalBackupDir.absolutePath).read()
        for ((cubeName, df) in totalBackupBuilderV1) {
            val fileName = df.fileName
            // The source for each cube is backupPath/cubeName/fileName.
            val backupFile = Paths.get(backupPath, cubeName, fileName).toFile()

            val cubeDir = Paths.get(targetPath, cubeName).toFile()
            if (!cubeDir.exists()) {
                cubeDir.mkdirs()
            }

            val cubeDirPath = cubeDir.absolutePath
            // For partition backups, fileName is used as the date; it names the target subfolder
            // and selects the backup record.
            if (df.partitionBackup) {
                // partition

                // create date dir
                FileTools.getOrCreateDir(cubeDirPath, fileName)

                // copy  date directory to targetCubeDir
                if (backupFile.exists() && backupFile.isDirectory) {
                    // 1. iteration the date directory
                    backupFile.listFiles()?.let { files ->
                        for (sourceFile in files) {
                            // 2.copy file to cube target directory
                            val targetFile = Paths.get(cubeDirPath, fileName, sourceFile.name).toFile()
                            // Files are copied flat into targetPath/cube/date; a missing or
                            // non-directory source is skipped without error.
                            FileTools.copyFileByChannel(sourceFile, targetFile)
                        }
                    }
                }

                // copy fixed and contain fixed
                // 3. load Cube backup record
                // 4. copy reference fixed and contain fixed
                val cubeBackupPath = Paths.get(backupPath, cubeName).toString()
                // The use block closes the backup workspace after the record is read and the
                // referenced files are copied.
                CubeBackupWorkspace.create(cubeBackupPath).use{ pBackupWorkspace->
                    val record = pBackupWorkspace.getBackupRecordByDate(fileName)
                    // Copies the files that the record references from other date folders, so the
                    // packaged date can be restored on its own.
                    copyReferencePBackup(pBackupWorkspace.cubeBackupPath, record, cubeDirPath, fileName)
                }

                // 5. copy backupRecord
                val sourcePBackupRecord = Paths.get(backupPath, cubeName, "pBackup.record").toFile()
                val targetPBackupRecord = Paths.get(cubeDirPath, "pBackup.record").toFile()
                // Copies the cube's pBackup.record next to the date folders.
                FileTools.copyFileByChannel(sourcePBackupRecord, targetPBackupRecord)

            } else {
                // full
                val targetFile = Paths.get(cubeDirPath, backupFile.name).toFile()
                // A full cube backup is a single file, copied under its own name into the cube
                // folder.
                FileTools.copyFileByChannel(backupFile, targetFile)
            }
        }

    }

    private fun copyReferencePBackup(cubeBackupPath: String, record: PBackupRecord, cubeDir: String, date: String) {
        // 找到引用的固化、包含固化文件来复制
        val needCopyFiles  = arrayListOf<File>()
        // The date is matched by substring, so any path containing the date text counts as
        // belonging to the current date.
        if (!record.metadata.contains(date)) {
            val file = Paths.get(cubeBackupPath,record.metadata).toFile()
            needCopyFiles.add(file)
        }

        record.extMetadata?.let { extMetadata ->
            if (!extMetadata.contains(date)){
                val file = Paths.get(cubeBackupPath,extMetadata).toFile()
                needCopyFiles.add(file)
            }
        }

        record.partitions.values.forEach {
            if (!it.contains(date)) {
                val file = Paths.get(cubeBackupPath,it).toFile()
                needCopyFiles.add(file)
            }
        }

        needCopyFiles.forEach {file->
            val referenceDate = file.parentFile.name
            FileTools.getOrCreateDir(cubeDir, referenceDate)
            val targetFile = Paths.get(cubeDir,referenceDate,file.name).toFile()
            FileTools.copyFileByChannel(file, targetFile)
        }
    }

    fun totalRecovery(backupPath: String, databasePath: String) {
        // Recovers from backupPath and replays into a workspace that the use block closes; token
        // handling is the same as in totalBackup.
        ReplicationWorkspace.createNoneWorkspace(databasePath).use { workspace ->
            val ct = OlapContext.tryGetContext(ICancellable::class.java)
            if (ct == null) {
                val myCt = CancellableToken.createCancellable()
                OlapContext.push(myCt)
                try {
                    OlapRecovery(workspace, "", backupPath).recoveryAndReplay()
                }finally {
                    OlapContext.pop(myCt)
                }
            } else {
                OlapRecovery(workspace, "", backupPath).recoveryAndReplay()
            }
        }
    }

    fun packageCubePBackup(
        backupPath: String,
        cubeName: String,
        date: String,
        targetPath: String
    ) {
        // The output file is named "<cube>-<fourteen-digit time>.backup" and placed in targetPath.
        val timeStr = SimpleDateFormat("yyyyMMddHHmmss").format(Date().time)
        val fileName = Paths.get(targetPath, "$cubeName-$timeStr.backup")

        // The stream is opened before the workspace, and use closes them in reverse order even if
        // packaging fails.
        Paths.createOutputStream(fileName.toFile()).use { outputStream ->
            CubeBackupWorkspace.create(Paths.get(backupPath, cubeName).toString()).use { cubeBackupWorkspace->
                CubePackagePBackupExecutor(cubeBackupWorkspace).packageBackupByRecord(outputStream, date)
            }
        }
    }
}
