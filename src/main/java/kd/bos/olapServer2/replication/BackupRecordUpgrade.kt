/*
 * Upgrades an old backup directory to the version 4 layout. It first reads the version of
 * backup.record. A version 3 file only gets an in-place builder upgrade. Versions 1 and 2 are
 * migrated fully: full backups are rebuilt into new total folders with per-cube files, increment
 * redo files are moved into the shared increment directory, and recovery files are trimmed and
 * moved. Then the old record is renamed, a version 4 record is saved and the moved redo files are
 * registered with the redo logger. Every file move goes through a temporary copy and a rename.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.databind.InjectableValues

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper

/**
 * backup.record升级(v1/v2/v3 -> v4)
 */
class BackupRecordUpgrade(private val backupPath: String, private val redoLogger: SeqRedoLogger) {
    companion object {
        // 尝试获取backup.record的版本
        internal fun tryGetVersion(backupPath: String): Int {
            val filePath = Paths.get(backupPath, "backup.record").toString()
            if (!FileTools.isExist(filePath)) {
                return -1
            }
            //-1:不存在或无法识别，1:旧版本(v1)，2：v2 3：v3 4：v4
            val firstLine = Paths.createInputStream(filePath).bufferedReader().use {
                it.readLine()
            }
            if (firstLine.isNullOrEmpty()) {
                return -1
            }
            // 旧版本(v1)不是json格式
            if (firstLine[0] != '{') {
                return 1
            }

            var result = -1
            try {
                // The deserialized builder subtype decides the version. Any parse error, or a
                // subtype other than V2, V3 or V4, leaves the result at -1.
                val inject = InjectableValues.Std().addValue("path", backupPath)
                val reader = JsonHelper.mapper
                    .readerFor(BackupRecordMetadataBuilder::class.java).with(inject)
                // 这里尽量还是读取文件的方式避免把整个文件内容读取进去浪费资源
                val value = reader.readValue<BackupRecordMetadataBuilder>(fileSafeConstructor(filePath))
                if (value is BackupRecordMetadataBuilderV2) {
                    result = 2
                } else if (value is BackupRecordMetadataBuilderV3) {
                    result = 3
                } else if (value is BackupRecordMetadataBuilderV4) {
                    result = 4
                }
            } catch (ex: Throwable) {
                // 解析失败时保持-1
            }
            return result
        }
    }

    fun tryUpgrade() {
        var needUpgrade = false
        val realNeedUpgrade = tryGetVersion(backupPath)
        // Version 3 only calls upgrade(true) and stops. Versions 1 and 2 take the full migration
        // below. A return value of -1 or 4 does nothing.
        when (realNeedUpgrade) {
            //    -1:不存在，1:旧版本(v1)，2：v2 3：v3
            -1->return
            1->needUpgrade = false
            2->needUpgrade = false
            3->needUpgrade = true
            4->return;

        }
        if(needUpgrade){
            BackupRecordMetadataBuilder.readFrom(backupPath).upgrade(true)
        }
        else {
            println("The service is upgrading backup data,please waiting...")
            val builder = BackupRecordMetadataBuilder.readFrom(backupPath).upgrade(false)
            val metadata = builder.build()
            // Every migrated redo file and the recovery folder end up under this single increment
            // directory.
            val incrementPath = RedoUtil.getOrCreateIncrementPath(backupPath)

            try {
                val start = System.currentTimeMillis()
                val v4Builder = BackupRecordMetadataBuilderV4(backupPath)

                for (backupRecord in metadata.backRecords) {
                    val recordPath = Paths.get(backupPath, backupRecord.name)
                    when (backupRecord.type) {
                        BackupRecordType.Total, BackupRecordType.HotTotal -> {
                            // Only Total and HotTotal records are carried into the version 4
                            // record. Increment records are dropped once their redo files have
                            // been moved.
                            v4Builder.backupRecords.add(backupRecord)
                            if (Files.exists(recordPath)) {
                                upgradeTotal(recordPath.toAbsolutePath().toString(), backupPath, backupRecord)
                            }
                        }
                        BackupRecordType.Increment -> {
                            if (Files.exists(recordPath)) {
                                upgradeIncrement(recordPath.toAbsolutePath().toString(), incrementPath)
                            }
                        }
                        else -> {}
                    }
                    // Each old record folder is deleted after processing, whatever its type. This
                    // also removes files that upgradeTotal only copied.
                    FileTools.deleteDir(recordPath.toFile())
                }

                val recoveryPath = Paths.get(backupPath, "recoveryFiles").toFile()
                if (recoveryPath.exists()) {
                    val recordMetadata = v4Builder.build()
                    // The start of the first kept full record is the cut-off. Recovery backups
                    // with an earlier LSN are deleted before the folder is moved.
                    recordMetadata.backRecords.firstOrNull()?.let {
                        deleteRecoveryFiles(it.start, recoveryPath.path)
                    }
                    val incrementPathFile = Paths.get(incrementPath, "recoveryFiles").toFile()
                    FileTools.moveDir(recoveryPath, incrementPathFile, setOf())
                }
                val backupRecordPath = Paths.get(backupPath, "backup.record")
                // The old record is kept as backupOld.record. If the rename fails, an exception is
                // thrown before the version 4 record is saved.
                if (Files.exists(backupRecordPath) && !backupRecordPath.toFile().renameTo(Paths.toFile(backupPath, "backupOld.record"))) {
                    throw IOException("{$backupRecordPath} failed to rename")
                }
                v4Builder.save()

                val spendTime = System.currentTimeMillis() - start
                // Redo files are sorted by the LSN parsed from their names, with 0 as the
                // fallback, so the logger receives them in LSN order. The elapsed time is taken
                // before this step.
                val redoFiles = Paths.toFile(incrementPath)
                    .listFiles { path -> path.extension == "redo" }
                    ?.sortedBy {
                        val name = it.nameWithoutExtension
                        LSNUtil.getLsnByFileName(name, 0L)
                    }

                redoFiles?.forEach {
                    OlapLogger.warn("Upgrade update to add '${it.name}' to the compressed list")
                    redoLogger.addFile(it)
                }

                println("Successfully upgraded backup data,spend time ${spendTime / 1000.0}s")
            } catch (e: Throwable) {
                // The failure is printed and then rethrown, so the caller still sees the error.
                println("Upgraded backup data failed,error message:${e.message ?: ""}")
                throw e
            }
        }

    }

    /**
     * For example, with lastLsn 500, a file whose LSN parses to 400 is deleted and one at 500 is
     * kept.
     */
    private fun deleteRecoveryFiles(lastLsn: Long, recoveryBackupPath: String) {
        val recoveryBackupFiles = fileSafeConstructor(recoveryBackupPath)
            .listFiles { _, fileName -> fileName.endsWith(".backup") }

        recoveryBackupFiles?.forEach {
            val tempLsn = LSNUtil.getLsnByBackupFileName(it.nameWithoutExtension)
            if (tempLsn < lastLsn) {
                it.delete()
            }
        }
    }


    private fun upgradeTotal(
        sourceTotalPath: String,
        backupDir: String,
        backupRecord: BackupRecordV3
    ) {
        val totalName = backupRecord.name
        // The timestamp is the part of the name before the first dash. For "123-a-b" it is "123".
        val timestamp = totalName.split("-", limit = 2)[0]
        val newTotalName = RedoUtil.getTotalRecordFolder(backupDir, totalName, true).absolutePath
        val needCopyFiles = arrayOf("index.json", "olap.control", "lsn.control")
        for (controlFile in needCopyFiles) {
            val newControlFilePath = Paths.get(newTotalName, controlFile)
            // Control files are moved only when the new folder lacks them, so a rerun does not
            // overwrite files that were already migrated.
            if (!Files.exists(newControlFilePath)) {
                val oldControlFile = Paths.get(sourceTotalPath, controlFile).toFile()
                copyFile(oldControlFile, newControlFilePath)
            }
        }

        val newCubeMapContainer = TotalBackupBuilderV1()
        val cubeBackupFiles = File(sourceTotalPath).listFiles { f -> f.name.endsWith(".backup") } ?: arrayOf()

        for (cubeBackupFile in cubeBackupFiles) {
            val cubeName = cubeBackupFile.nameWithoutExtension
            // A cube file "sales.backup" under record "123-x" becomes "sales-123.backup" in
            // backupDir/sales.
            val newBackupName = "${cubeName}-${timestamp}.backup"
            val cubeTransactionVersion = BackupRecordWorkspace.getBackupFileTransactionVersion(cubeBackupFile)
            newCubeMapContainer[cubeName] = CubeMapValue(cubeTransactionVersion, newBackupName)

            val newCubeBackupFileDir = FileTools.getOrCreateDir(backupDir, cubeName)
            val newCubeBackupFilePath = Paths.get(newCubeBackupFileDir, newBackupName)

            if (!Files.exists(newCubeBackupFilePath)) {
                copyFile(cubeBackupFile, newCubeBackupFilePath, false)
            }
        }

        // The cube map records each cube's transaction version and new file name inside the new
        // total folder.
        CubeMapFileContainer(newTotalName).save(newCubeMapContainer)
    }

    private fun upgradeIncrement(sourceDir: String, targetDir: String) {
        val redoFiles = File(sourceDir).listFiles { f -> f.name.endsWith(".redo") } ?: arrayOf()
        for (redoFile in redoFiles) {
            val fileName = redoFile.name
            val newFilePath = Paths.get(targetDir, fileName)
            // A target at least as large as the source is taken as already copied, so only the
            // source is removed. A smaller target is recopied, which covers a copy that stopped
            // partway.
            if (Files.exists(newFilePath) && Files.size(newFilePath) >= redoFile.length()) {
                redoFile.delete()
            } else {
                copyFile(redoFile, newFilePath)
            }
        }
    }

    /**
     * Copies to a .tmp file and renames it over the target, so the target never holds a partial
     * copy. A missing source is silently skipped, and by default the source is deleted after a
     * successful copy.
     */
    private fun copyFile(sourceFile: File, targetPath: Path, deleteSrc: Boolean = true) {
        if (!sourceFile.exists()) {
            return
        }
        val tmpDstPath = Paths.get("$targetPath.tmp")
        if (Files.exists(tmpDstPath)) {
            Files.deleteIfExists(tmpDstPath)
        }
        try {
            Files.deleteIfExists(targetPath)
            FileTools.copyFileByChannel(sourceFile, tmpDstPath.toFile())

            if (!tmpDstPath.toFile().renameTo(targetPath.toFile())) {
                throw IOException("{$tmpDstPath} failed to rename during the update process")
            }
            if (deleteSrc) {
                sourceFile.delete()
            }
        } finally {
            // The temporary file is removed on both success and failure.
            Files.deleteIfExists(tmpDstPath)
        }
    }
}
