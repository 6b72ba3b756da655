/*
 * Restores an OLAP workspace from the latest full backup and then replays redo logs to bring it
 * forward to a chosen log sequence number. recoveryAndReplay restores every cube of the full
 * backup through recovery. It then reads the newest redo LSN and replays from the backup's LSN up
 * to the checkpoint or that newest LSN through incrementRecovery and replayRedo. Finally it writes
 * a control file stamped with the replay end. recovery needs an empty workspace whose control file
 * has zero recovery LSNs, restores each cube as a task on a thread pool, and for a full restore
 * finishes by copying or rolling back index.json.
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File

import kd.bos.olapServer2.backup.CubeRecovery
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.DefaultThreadPoolExecutor
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

/**
 * When checkPoint is non-null, it replaces the newest redo LSN as the end of the replay.
 */
internal class OlapRecovery(
    private val replicationWorkspace: ReplicationWorkspace,
    private val redoPath: String,
    private val backupPath: String,
    private val checkPoint: Long? = null
) {


    /**
     * Throws when there is neither a usable redo LSN nor a full backup, since nothing could then
     * be restored.
     */
    fun recoveryAndReplay() {

        val olapWorkspace = replicationWorkspace.olapWorkspace
        var backupRecordWorkspace = BackupRecordWorkspace.create(backupPath)

        //按照一次全量备份、CheckPoint点,最近一次增量备份为基础进行还原

        //只考虑最近一次的全量备份,在没有全量备份时, replayStart默认为0
        val lastTotalRecord = backupRecordWorkspace.lastTotalBackupWithoutZero

        // Defaults to the full backup's LSN, so when no newer redo exists the control file is
        // stamped with the backup point.
        var replayEnd: Long? = lastTotalRecord?.end

        if (lastTotalRecord != null) {
            // A full backup record marks a single point, so its start and end must be equal.
            require(lastTotalRecord.start == lastTotalRecord.end)

            val totalRecordFolderPath = RedoUtil.getTotalRecordFolder(backupPath, lastTotalRecord.name).absolutePath
            // The cube map gives each cube's backup file name, its partition flag and its
            // partition names.
            val cubeMapBuilder = CubeMapFileContainer(totalRecordFolderPath).read()
            recovery(replicationWorkspace, olapWorkspace, totalRecordFolderPath, backupPath, cubeMapBuilder)
        }

        //最新的Redo Log序列号
        val redoLatestLSN = if (redoPath != "") {
            LSNUtil.getRealLsnRangeByFolderPath(redoPath).last
        } else {
            // With an empty redoPath, the newest LSN is read from the increment path derived from
            // backupPath. A result of 0 or -1 is treated below as no redo at all.
            LSNUtil.getRealLsnRangeByFolderPath(RedoUtil.getOrCreateIncrementPath(backupPath)).last
        }

        //最近一次Redo Log序列号比最近一次全量备份要新
        if ((redoLatestLSN != 0L && redoLatestLSN != -1L) &&
            (lastTotalRecord == null || redoLatestLSN > lastTotalRecord.end)
        ) {


            //实际需要回放的末尾Redo Log序列号
            replayEnd = this.checkPoint ?: redoLatestLSN

            //实际需要回放的起始Redo Log序列号--最近一次全量备份的序列号
            val replayStart = lastTotalRecord?.start ?: 0L

            //回放最近的增量Redo Log
            incrementRecovery(replayStart, replayEnd)

        }

        //存在Redo Log或全量备份时才能完成恢复
        if ((redoLatestLSN != 0L && redoLatestLSN != -1L) || lastTotalRecord != null) {

            // Example: full backup at 100, newest redo 250, checkPoint null gives a replay of
            // 100..250 and a stamp of 250. With newest redo 80, nothing is replayed and the stamp
            // stays 100.
            require(replayEnd != null)
            //更新当前workspace的序列号和checkPoint序列号为回放的最后日志序列号,完成回放恢复

            saveControlFile(olapWorkspace.rootPath, replayEnd, replayEnd);

        } else {
            throw Res.getRuntimeException(Res.olapRecoveryException_2, backupRecordWorkspace.backupPath)
        }

    }

    private fun saveControlFile(path: String, completeLsn: Long, checkPointLsn: Long) {
        // Recovery start and end are both set to completeLsn. Because they are no longer both
        // zero, checkTotalRecovery will refuse a later full restore into this workspace.
        val controlFile = OlapControlFile(
            ControlConfig(
                completeLsn,
                completeLsn, checkPointLsn
            ), ControlHead()
        )
        controlFile.save(path)
    }

    private fun incrementRecovery(replayStart: Long, replayEnd: Long) {

        // An empty or reversed range is rejected here, for example a checkPoint lower than the
        // full backup's LSN.
        if (replayStart >= replayEnd) {
            throw Res.getIllegalArgumentException(Res.olapRecoveryException_3, replayStart, replayEnd)
        }

        // A checkpoint of -1 is passed into the replay context as its starting checkpoint.
        val replayControl = ControlConfig(replayStart, replayEnd, -1)

        replayRedo(replicationWorkspace, replayControl, redoPath, backupPath, true)
    }

    companion object {

        /**
         * recovery from total record that in local
         * @param replicationWorkspace replicationWorkspace
         * @param olapWorkspace olapWorkspace
         * @param sourceTotalBackupPath this is a local-backup-path
         * @param backupPath backupPath
         * */
        fun recovery(
            replicationWorkspace: ReplicationWorkspace,
            olapWorkspace: OlapWorkspace,
            sourceTotalBackupPath: String,
            backupPath: String,
            cubeMapValue: TotalBackupBuilderV1,
            cubes: Map<String, IntArray?>? = null,
            tempDir: File? = null
        ) {

            //检查工作台状态
            checkTotalRecovery(olapWorkspace, sourceTotalBackupPath);

            DefaultThreadPoolExecutor("totalRecovery").use { threadPool ->

                val metadataBuilder = OlapMetadataBuilder.readFrom(sourceTotalBackupPath)
                for (metadata in metadataBuilder.cubes) {

                    val cubeName = metadata.name

                    // A non-null cubes map restricts the restore to its keys, while null restores
                    // every cube in the backup metadata.
                    if (cubes != null && !cubes.containsKey(cubeName)) {
                        continue
                    }

                    val backMetaInfo = cubeMapValue.get(cubeName);
                    val cubeBackupFile: File

                    if (backMetaInfo.partitionBackup) {

                        // A cube missing from the map, or a null value, gives an empty id list.
                        val subCubes = cubes?.get(cubeName) ?: emptyIntArray;

                        val partitionInfo = backMetaInfo.partitionInfo
                        val partitions = getPartitionNames(subCubes, partitionInfo)

                        // A partitioned backup is first packaged into a temporary file holding the
                        // selected partitions. The file is deleted if packaging fails, and again
                        // after the restore task finishes.
                        cubeBackupFile = ITempFolder.createTempFile(cubeName, ".backup", tempDir);
                        try {
                            cubeBackupFile.safeOutputStream()
                                .use { stream ->

                                    replicationWorkspace.packageBackupByRecord(
                                        cubeName,
                                        backupPath,
                                        stream,
                                        backMetaInfo.fileName,
                                        partitions
                                    )
                                }
                        } catch (e: Throwable) {
                            cubeBackupFile.delete()
                            throw e
                        }
                    } else {
                        // A non-partitioned backup is read in place from
                        // backupPath/cubeName/fileName and is never deleted.
                        cubeBackupFile = Paths.joinToFile(backupPath, cubeName, backMetaInfo.fileName);
                    }
                    threadPool.submit {

                        // The existence check runs inside the task, so a missing file fails that
                        // cube's task rather than the loop.
                        if (!cubeBackupFile.exists()) {
                            throw Res.getRuntimeException(Res.olapWorkspaceException_7, cubeBackupFile)
                        }

                        try {
                            DataInputStream(BufferedInputStream(Paths.createInputStream(cubeBackupFile))).use { inputStream ->
                                CubeRecovery(olapWorkspace, cubeName, olapWorkspace.rootPath, inputStream, metadata.id)
                                    .recovery()
                            }
                        } finally {
                            if (backMetaInfo.partitionBackup) {
                                cubeBackupFile.delete()
                            }
                        }

                        // After the restore, the workspace metadata must map the backup's cube id
                        // back to the same cube name. Otherwise the restore is rejected.
                        val tempName = olapWorkspace.metadata.cubes.tryGetCubeNameById(metadata.id)
                            ?: throw Res.getRuntimeException(
                                Res.olapWorkspaceException_8,
                                metadata.id,
                                metadata.name
                            );
                        if (cubeName != tempName) {
                            throw Res.getRuntimeException(
                                Res.olapWorkspaceException_9,
                                metadata.id,
                                metadata.name,
                                tempName
                            );
                        }

                        //卸载cube
                        olapWorkspace.getCubeWorkspaceCreator(cubeName).tryUnload();
                    }
                }
            }
            // index.json is only copied or rolled back when all cubes were restored.
            if (cubes == null) {
                dealOlapRecoveryExceptionResource(olapWorkspace, sourceTotalBackupPath)
            }

        }

        /**
         * Maps sub-cube ids to partition names and drops ids with no entry. For example, [2, 5]
         * with {2:"p2", 7:"p7"} gives ["p2"]. The result is empty for an empty list, for the
         * single id -1 (all partitions), or for a map with one key whose name is empty.
         */
        private fun getPartitionNames(
            subCubes: IntArray,
            partitionInfo: Map<Int, String>
        ): Array<String> {

            if (subCubes.isEmpty()) {
                return emptyArray();
            }

            //约定,只有-1时,表示全部分区
            if (subCubes.size == 1 && subCubes.first() == -1) {
                return emptyArray();
            }

            if (partitionInfo.keys.size == 1) {
                if (partitionInfo.values.first().isEmpty()) {
                    return emptyArray()
                }
            }
            return subCubes.map { partitionInfo[it] }.filterNotNull().toTypedArray()
        }


        /**
         * Decides between commit and rollback by checking the cancellation token. If canContinue
         * returns normally, exceptionCause stays true and the backup's index.json overwrites the
         * workspace copy. If it throws, index.json is removed, every loaded cube is closed and its
         * directory is deleted, and the exception is rethrown. In both cases the metadata is
         * reloaded afterwards.
         */
        private fun dealOlapRecoveryExceptionResource(
            olapWorkspace: OlapWorkspace,
            sourceTotalBackupPath: String
        ) {

            val sourceJsonFile = Paths.toFile(sourceTotalBackupPath, "index.json");
            val targetJsonFile = Paths.toFile(olapWorkspace.rootPath, sourceJsonFile.name);
            var exceptionCause = true;
            try {
                CancellableToken.continueToken.canContinue();

            } catch (e: Throwable) {
                exceptionCause = false;
                throw e
            } finally {
                if (exceptionCause) {

                    //恢复meta文件
                    sourceJsonFile.copyTo(targetJsonFile, true);

                } else {

                    //回退
                    if (targetJsonFile.exists()) {
                        if (!targetJsonFile.delete()) {
                            throw IllegalArgumentException("olap recovery error,delete ${targetJsonFile.name} failed.");
                        }
                    }

                    // Each workspace is closed before its directory is deleted.
                    olapWorkspace.loadedWorkspaces.forEach { workspace ->
                        workspace.close();
                        val cubeDir = Paths.toFile(olapWorkspace.rootPath, workspace.metadata.name);
                        if (!FileTools.deleteDir(cubeDir)) {
                            throw IllegalArgumentException(
                                "olap recovery error,delete directory ${cubeDir.name} failed."
                            );
                        }
                    }

                }

                olapWorkspace.reloadOlapMetadata()
            }
        }

        /**
         * A full restore needs three things: a workspace with no cubes, an existing backup path,
         * and a control file whose recovery start and end LSNs are both zero.
         */
        private fun checkTotalRecovery(olapWorkspace: OlapWorkspace, totalBackupPath: String) {

            if (olapWorkspace.metadata.cubes.count != 0) {
                throw Res.getRuntimeException(Res.olapWorkspaceException_2)
            }

            if (!Paths.toFile(totalBackupPath).exists()) {
                throw Res.getRuntimeException(Res.olapWorkspaceException_5, totalBackupPath)
            }

            val controlFile = OlapControlFile.readControlConfig(olapWorkspace.rootPath)
            val lsnInfo = controlFile.controlConfig
            if (!(lsnInfo.recoveryStartLSN == 0L && lsnInfo.recoveryEndLSN == 0L)) {

                //已做过还原时不允许再进行全量恢复
                throw Res.getRuntimeException(
                    Res.olapWorkspaceException_6, olapWorkspace.rootPath,
                    lsnInfo.recoveryStartLSN, lsnInfo.recoveryEndLSN
                )
            }

        }

        /**
         * Replays redo from recoveryStartLSN to recoveryEndLSN and returns the context checkpoint.
         * When start equals end, it returns at once without starting a coordinator.
         */
        fun replayRedo(
            workspace: ReplicationWorkspace,
            controlConfig: ControlConfig,
            redoPath: String,
            backupPath: String,
            isIncrement: Boolean = false
        ): Long {

            val context = SlaveLSNContext(
                controlConfig.recoveryStartLSN,
                controlConfig.recoveryEndLSN, controlConfig.checkPointLSN
            );

            if (controlConfig.recoveryStartLSN == controlConfig.recoveryEndLSN) {
                return context.checkPoint;
            }

            // use closes the coordinator on both the normal return and the error path.
            ReplayCoordinator(
                workspace,
                context,
                redoPath,
                backupPath,
                workspace.logger,
                ReplayContext(isIncrement = isIncrement)
            ).use { coordinator ->
                coordinator.start()

                // Polls every 10 ms. It stops with an exception when the coordinator flags an
                // error, and returns when the context's next read page equals recoveryEndLSN
                // exactly.
                while (true) {

                    if (coordinator.isError) {
                        throw Res.getRuntimeException(Res.replicationManagerException_1)
                    }
                    if (context.nextReadPage == controlConfig.recoveryEndLSN) {
                        return context.checkPoint
                    }

                    Thread.sleep(10);
                }
            }

        }
    }


}
