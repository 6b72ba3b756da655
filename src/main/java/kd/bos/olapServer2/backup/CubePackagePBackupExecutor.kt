/*
 * Builds a backup package that starts with a header and is followed by a tar archive of backup
 * files. packageBackupByRecord finds the record for a date, maps it to files and passes them to
 * packageBackup. packageBackup writes the version bytes and transaction id, then hands the same
 * stream to TarArchiver.
 */
package kd.bos.olapServer2.backup

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import kd.bos.olapServer2.replication.CubeBackupWorkspace
import kd.bos.olapServer2.replication.PBackupRecord
import kd.bos.olapServer2.replication.ReferencePBackup

/**
 * 魔方备份打包执行器，实现备份/重定向文件的组合。
 * @param cubeBackupWorkspace 魔方备份工作目录，执行器无需主动关闭。
 */
class CubePackagePBackupExecutor(private val cubeBackupWorkspace: CubeBackupWorkspace) {

    /**
     * 根据备份时间打包.
     * @param outputStream 输出文件流。
     * @param date 备份时间。
     * @param dataPartitionNames 需要打包的文件夹名称，为空时打包全部。
     */
    fun packageBackupByRecord(
        outputStream: OutputStream,
        date: String,
        dataPartitionNames: Array<String> = emptyArray()
    ) {
        val pBackupRecord = cubeBackupWorkspace.getBackupRecordByDate(date)
        val recordMap = PBackupRecord.toVersionAndPathMap(pBackupRecord, cubeBackupWorkspace.cubeBackupPath)
        // With no names given, every entry in the record map is packaged. Otherwise, metaData and
        // extMetadata are added when present, then each named partition. Names missing from the
        // map are skipped silently.
        val files = if (dataPartitionNames.isEmpty()) {
            recordMap.map {
                val file = it.value.filePath.toFile()
                // Each archive entry is named by the file's bare name, so the directory part is
                // dropped.
                ArchiveFile(file, file.name)
            }
        } else {
            val pBackups = ArrayList<ArchiveFile>()
            recordMap["metaData"]?.apply {
                val metaFile = filePath.toFile()
                pBackups.add(ArchiveFile(metaFile, metaFile.name))
            }
            recordMap["extMetadata"]?.apply {
                val metaFile = filePath.toFile()
                pBackups.add(ArchiveFile(metaFile, metaFile.name))
            }
            dataPartitionNames.forEach {
                recordMap[it]?.apply {
                    val file = filePath.toFile()
                    pBackups.add(ArchiveFile(file, file.name))
                }
            }
            pBackups
        }
        packageBackup(
            outputStream,
            pBackupRecord.transactionId,
            pBackupRecord.backupVersion,
            files,
            ""
        )
    }

    /**
     * 直接打包，需要提前把数据准备好.
     */
    fun packageBackup(
        outputStream: OutputStream,
        transactionVersion: Long,
        backupVersion: String,
        files: List<ArchiveFile>,
        backDir: String
    ) {
        val stream = DataOutputStream(BufferedOutputStream(outputStream))
        // The version string goes out as raw bytes with no length prefix, and the 8-byte
        // transaction id follows directly.
        val bytes = backupVersion.toByteArray()
        stream.write(bytes)
        stream.writeLong(transactionVersion)
        TarArchiver(stream, files, backDir).archive()
    }

}
