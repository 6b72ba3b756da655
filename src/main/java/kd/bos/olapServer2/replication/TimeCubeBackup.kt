/*
 * Rebuilds one cube as it stood at a given time and writes it out as a backup stream. backup()
 * restores the cube from the last total backup taken before that time into a temporary workspace,
 * then replays committed redo from that backup's start LSN up to an end LSN, skipping the
 * transactions in ignoreTidSet. It then streams the rebuilt cube to outputStream through a cube
 * backup workspace. When the backup file is not on disk as a plain file, it is first packaged from
 * the backup folder. The temp directory is made at construction and removed by close(), so
 * backup() must run before close().
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream

import kd.bos.olapServer2.backup.CubePBackup
import kd.bos.olapServer2.backup.CubeRecovery
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

/**
 * create an 'only this cube valid' backup,not actually backup the cube,instead of it is replay it on the base of cube's last totalBackup at [time]
 * the cube is recovered from the [backupPath]'s totalBackup file into a temp workspace and replayed to the [time]
 * after replay it write the cube to the [outputStream],wrapped by a [CubeBackupWorkspace] first
 */
class TimeCubeBackup(
    private val replicationWorkspace: ReplicationWorkspace,
    private val backupPath: String,
    private val redoPath: String,
    private val cubeName: String,
    private val time: Long,
    private val ignoreTidSet: HashSet<Long>,
    private val outputStream: OutputStream
) : Closeable {
    /**
     * Looked up by name in the live metadata; its id and name are passed to both recovery and
     * replay.
     */
    private val cubeEntry: CubeEntry = replicationWorkspace.olapWorkspace.metadata.cubes[cubeName]
    /**
     * Created when the object is built; it holds the temp metadata, the rebuilt cube and any
     * packaged backup file until close() deletes it.
     */
    private val tmpDir = ITempFolder.createTempDirectory().absolutePath
    fun backup() {
        // The temporary workspace is rooted at the new temp directory, so recovery and replay
        // write into it and not into the live workspace.
        val metadata = OlapMetadata.ReadFrom(tmpDir)
        val metaBackupPath = tmpDir
        OlapWorkspace(metadata, metaBackupPath).use { tmpOlapWorkspace ->
            val backupRecordWorkspace = replicationWorkspace.backupRecordWorkspace
            val lastTotalRecord = backupRecordWorkspace.getLastTotalBackupBefore(time)
            // Without a total backup before the time, replay starts at LSN 0 and no backup file is
            // restored.
            val replayStartLsn = lastTotalRecord?.start ?: 0
            val cubeBackupFile = getCubeBackupFileByTotalRecord(lastTotalRecord)
            var tempFile: File? = null
            try {
                //cubeBackupFile == null is valid
                if (cubeBackupFile != null) {
                    // If the mapped file is not a regular file at its expected path, the backup is
                    // packaged into a temp file under tmpDir, which the finally block deletes.
                    val realBackupFile = if (cubeBackupFile.exists() && cubeBackupFile.isFile) {
                        cubeBackupFile
                    } else {
                        val tmpFile = ITempFolder.createTempFile(cubeName, ".backup", fileSafeConstructor(tmpDir))
                        tmpFile.safeOutputStream().use {
                            replicationWorkspace.packageBackupByRecord(cubeName, backupPath, it, cubeBackupFile.name)
                        }
                        tempFile = tmpFile
                        tmpFile
                    }
                    //check transaction Version
                    checkBackupFileTransactionVersion(realBackupFile)
                    // Loads the cube from the backup stream into the temp workspace under the live
                    // cube's id.
                    DataInputStream(BufferedInputStream(FileInputStream(realBackupFile))).use { dataInput ->
                        CubeRecovery(
                            tmpOlapWorkspace,
                            cubeName,
                            tmpOlapWorkspace.rootPath,
                            dataInput,
                            cubeEntry.id
                        ).recovery()
                    }
                }
                //recovery from lsn
                val replayEndLsn = getReplayEndLSN(backupRecordWorkspace, replayStartLsn)
                // An end LSN equal to the start means there is no redo to replay.
                if (replayEndLsn > replayStartLsn) {
                    ReplayCubeCommitted(
                        tmpOlapWorkspace,
                        SlaveLSNContext(replayStartLsn, replayEndLsn, -1),
                        replicationWorkspace.redoSeqLogger,
                        cubeEntry.id,
                        cubeEntry.name,
                        time,
                        ignoreTidSet
                    ).use {
                        it.replay()
                    }
                }
                // If neither the restored backup nor the replay produced the cube, nothing existed
                // at the requested time and the call fails.
                if (tmpOlapWorkspace.tryGet(cubeName) == null) {
                    throw Res.getRuntimeException(Res.replayCubeException_1, TimeUtil.toDateString(time), cubeName)
                }
                //write the cube to the outputStream
                replicationWorkspace.getOrCreateCubeBackupWorkspace(cubeName).use { cubeBackupWorkspace ->
                    tmpOlapWorkspace.enterReadForBackup(cubeName) { cubeWorkspace, lock ->
                        CubePBackup(cubeWorkspace, lock, tmpOlapWorkspace.rootPath, cubeBackupWorkspace)
                            .createCubeBackup(outputStream)
                    }
                }
            } finally {
                // Only the packaged temp file goes here; the temp directory itself stays until
                // close().
                tempFile?.delete()
            }
        }
    }

    /**
     * Returns null when there is no total record or the cube is missing from that record's cube
     * map; otherwise it builds the file path from the mapped file name, and that file may not
     * exist.
     */
    private fun getCubeBackupFileByTotalRecord(totalRecord: BackupRecord?): File? {
        if (totalRecord == null) {
            return null
        }
        val totalRecordPath = RedoUtil.getTotalRecordFolder(backupPath, totalRecord.name).absolutePath
        val cubeMapValue = CubeMapFileContainer(totalRecordPath).read()
        val cubeMapRecord = cubeMapValue.tryGet(cubeName) ?: return null
        return RedoUtil.getBackupFile(backupPath, cubeName, cubeMapRecord.fileName)
    }

    /**
     * End LSN is the end of the first record after the time; failing that, it is the larger last
     * LSN of the redo and increment folders. For example, redo last 1200 and increment last 900
     * give 1200.
     */
    private fun getReplayEndLSN(backupRecordWorkspace: BackupRecordWorkspace, replayStartLsn: Long): Long {

        val firstRecordAfterWithZero = backupRecordWorkspace.getFirstRecordAfterWithZero(time)
        val replayEndLsn = if (firstRecordAfterWithZero != null) {
            firstRecordAfterWithZero.end
        } else {
            //get redo path last lsn
            val endLSN = LSNUtil.getRealLsnRangeByFolderPath(redoPath).last
            val incrementStartLSN = LSNUtil.getRealLsnRangeByFolderPath(RedoUtil.getOrCreateIncrementPath(backupPath))
            maxOf(endLSN, incrementStartLSN.last)
        }
        // require throws IllegalArgumentException when the end comes before the start.
        require(replayEndLsn >= replayStartLsn)
        //check
        checkStartAndEndLSN(replayStartLsn, replayEndLsn)
        return replayEndLsn
    }

    private fun checkStartAndEndLSN(replayStartLsn: Long, replayEndLsn: Long) {
        // Only .redo and .redoz files count as redo files.
        fun File.isFileAvailable() = (extension == "redo" || extension == "redoz")
        val redoDirFiles = Paths.toFile(redoPath).listFiles { f -> f.isFileAvailable() }
        if (redoDirFiles.isNullOrEmpty()) {
            throw RuntimeException("redo path is empty, no redoFile exists: $redoPath")
        }
        val realLsnRangeByFolderPath = LSNUtil.getRealLsnRangeByFolderPath(redoPath)
        val redoStartLSN = realLsnRangeByFolderPath.first
        val redoEndLSN = realLsnRangeByFolderPath.last
        val incrementPath = RedoUtil.getOrCreateIncrementPath(backupPath)
        val incrementStartLSN = LSNUtil.getRealLsnRangeByFolderPath(incrementPath).first
        // The start must be covered by the logs: with no increment LSNs (first is -1) it must be
        // at least the redo start, otherwise at least one of the two starts. For example, redo
        // starts at 500 and increment at 300: a start of 400 passes, 200 fails.
        if (incrementStartLSN == -1L && replayStartLsn < redoStartLSN
            || replayStartLsn < redoStartLSN && replayStartLsn < incrementStartLSN
        ) {
            throw Res.getRuntimeException(Res.timeCubeBackupException_1, replayStartLsn)
        }
        // The same coverage test is applied to the end LSN.
        if (incrementStartLSN == -1L && replayEndLsn < redoStartLSN
            || replayEndLsn < redoStartLSN && replayEndLsn < incrementStartLSN
        ) {
            throw Res.getRuntimeException(Res.timeCubeBackupException_1, replayStartLsn)
        }
        // The end may not go past the last LSN in the redo folder.
        if (replayEndLsn > redoEndLSN) {
            throw Res.getRuntimeException(Res.timeCubeBackupException_3, replayEndLsn, redoEndLSN)
        }
    }

    /**
     * The backup's transaction version must not be negative, and any ignored id at or below it
     * rejects the request. For example, version 120 with ignore ids {130, 115} fails on 115.
     */
    private fun checkBackupFileTransactionVersion(backupFile: File) {
        val transactionVersion = BackupRecordWorkspace.getBackupFileTransactionVersion(backupFile)
        require(transactionVersion >= 0) { "transactionVersion[$transactionVersion] is illegal" }
        if (ignoreTidSet.any { it <= transactionVersion }) {
            throw Res.getIllegalArgumentException(
                Res.timeCubeBackupException_2,
                ignoreTidSet.joinToString(","),
                transactionVersion
            )
        }
    }

    /**
     * Deletes the whole temp directory, including the recovered workspace files.
     */
    override fun close() {
        FileTools.deleteDir(fileSafeConstructor(tmpDir))
    }
}
