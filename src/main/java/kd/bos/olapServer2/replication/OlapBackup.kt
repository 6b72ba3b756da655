/*
 * Produces total backups of an OLAP workspace. Each cube is archived as a partition backup while
 * holding its read-for-backup lock, index.json is copied, and a cube map plus a control file
 * record the LSN the backup covers. When the master's checkpoint has moved past the requested
 * backup point, the redo records between the two are scanned to sort the affected cubes into new,
 * deleted and replayed. Those cubes are recovered into a temporary workspace, the redo is replayed
 * there, and the resulting difference backups replace the stale archives before index.json and the
 * cube map are rewritten. Any failure deletes the partly written total folder and rethrows.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.io.File

import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.backup.CubePBackup
import kd.bos.olapServer2.backup.CubePBackupExecutor
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.DefaultThreadPoolExecutor
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.server.IOlapLogger
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

import kotlin.math.max

/**
 * Needs a MasterLSNContext for totalBackup, because its replay step throws NotSupportedException
 * for any other context; lockTotalBackup never replays, so it works with any context.
 */
class OlapBackup(private val replicationWorkspace: ReplicationWorkspace,
                 private val lsnContext: LSNContext) {

    /**
     * Cached once from the replication workspace. backupPath is the root that holds both the
     * total/<name> folders and the per-cube archive folders.
     */
    private val backupRecordWorkspace: BackupRecordWorkspace = replicationWorkspace.backupRecordWorkspace
    private val backupPath: String = backupRecordWorkspace.backupPath

    /**
     * The helpers here take the workspace and backup path as arguments, so they can also run on
     * the temporary workspace built during replay.
     */
    companion object {
        // milliseconds to wait for the checkpoint to reach the current page
        private const val WAITCHECKPOINTTIMEOUT = 300000
        /**
         * Archives every cube in the metadata into its cube folder, tagged with the total folder's
         * prefix and "Total". For each cube it stores the archive tid and a partition-id to
         * partition-key map in the returned builder. The prefix is the text before the first
         * hyphen only, since limit = 2 splits once: a folder named "p1-x-y" gives "p1". The first
         * cube that fails aborts the whole loop.
         */
        fun differBackup(olapWorkspace: OlapWorkspace,
                         replicationWorkspace: ReplicationWorkspace,
                         backupPath: String,
                         totalBackupDir: File): TotalBackupBuilderV1 {
            val rootPath = olapWorkspace.rootPath
            val backupBuilder: TotalBackupBuilderV1 = TotalBackupBuilderV1()
            val metadata = olapWorkspace.metadata
            val backupCubeFileDirName = totalBackupDir.name.split("-", limit = 2)[0]
            metadata.cubes.forEach { cubeEntry ->
                val metaCubeName = cubeEntry.name
                // Cubes without a workspace creator are skipped, so the builder has no entry for
                // them.
                val cubeWorkspaceCreator = olapWorkspace.tryGetCubeWorkspaceCreator(metaCubeName)
                if (cubeWorkspaceCreator != null) {
                    // The flag is read before entering the backup lock. Only cubes that were not
                    // loaded beforehand are unloaded afterwards, and cubes already in use stay
                    // loaded.
                    var isNeedUnload = false
                    if (!cubeWorkspaceCreator.isInitialized) {
                        isNeedUnload = true
                    }
                    try {
                        cubeWorkspaceCreator.enterReadForBackup { cubeWorkspace: CubeWorkspace, lock: Closeable ->
                            getOrCreateCubeFolder(backupPath, metaCubeName)
                            replicationWorkspace.getOrCreateCubeBackupWorkspace(metaCubeName).use { cubeBackupWorkspace ->
                                CubePBackup(cubeWorkspace, lock, rootPath, cubeBackupWorkspace).use { cubePBackup ->
                                    val tid = cubePBackup.createAndArchivePBackup(backupCubeFileDirName, "Total")
                                    val backupValue = CubeMapValue(tid, backupCubeFileDirName).apply {
                                        partitionBackup = true
                                        partitionInfo.putAll(cubeWorkspace.partitionWorkspacesWithOutCache.map { p -> BackupConstant.getPartitionId(p) to BackupConstant.getPartitionKey(p) })
                                    }
                                    backupBuilder[metaCubeName] = backupValue
                                }
                            }
                        }
                        // Runs only after the archive succeeded; an exception from
                        // enterReadForBackup goes straight to the catch and bypasses it.
                        if (isNeedUnload) {
                            cubeWorkspaceCreator.tryUnload()
                        }
                    } catch (ex: Exception) {
                        // Wraps the cause with the cube name so the caller can tell which cube
                        // stopped the backup.
                        throw OlapRuntimeException("backup $metaCubeName failed. ${ex.message}", metaCubeName, ex)
                    }
                }
            }

            // index.json is copied only after all cubes are archived, so a failed cube leaves no
            // metadata copy inside the total folder.
            val indexJsonFile = Paths.toFile(rootPath, "index.json")
            indexJsonFile.copyTo(Paths.toFile(totalBackupDir, indexJsonFile.name))
            return backupBuilder
        }

        /**
         * Returns the absolute path of the cube's backup folder and creates the folder when it is
         * absent.
         */
        internal fun getOrCreateCubeFolder(backupPath: String, cubeName: String): String {
            val cubePath = RedoUtil.getCubeBackupFolder(backupPath, cubeName).absolutePath
            FileTools.autoMakeDir(cubePath)
            return cubePath
        }

        /**
         * Writes one flat backupPath/<cube>.backup stream per cube in parallel, then copies
         * index.json beside them. These are whole-cube backups, not the partition archives the
         * total backup uses.
         */
        fun backup(olapWorkspace: OlapWorkspace, backupPath: String) {
            val rootPath = olapWorkspace.rootPath
            // Turning the names into a set means each cube name is submitted to the pool once.
            val cubeList = olapWorkspace.metadata.cubes.map { it.name}.toSet()
            createCubeBackupFile(olapWorkspace, backupPath, cubeList)

            val indexJsonFile = Paths.toFile(rootPath, "index.json")
            indexJsonFile.copyTo(Paths.toFile(backupPath, indexJsonFile.name))
        }

        /**
         * Each task takes its own read-for-backup lock and its own backup workspace, so tasks
         * share nothing but the backup folder.
         */
        private fun createCubeBackupFile(olapWorkspace: OlapWorkspace, backupPath: String, backupList: Set<String>) {
            val rootPath = olapWorkspace.rootPath
            DefaultThreadPoolExecutor("totalBackup").use { threadPool ->
                backupList.forEach { metaCubeName ->
                    threadPool.submit {
                        val backupFile = Paths.toFile(backupPath, "$metaCubeName.backup")
                        olapWorkspace.enterReadForBackup(metaCubeName) { cubeWorkspace, lock ->
                            CubeBackupWorkspace.create(backupPath).use { cubeBackupWorkspace ->
                                backupFile.safeOutputStream().use { fs ->
                                    CubePBackup(cubeWorkspace, lock, rootPath, cubeBackupWorkspace).use { cubePBackup ->
                                        cubePBackup.createCubeBackup(fs)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Writes difference partition backups for each listed cube into backupPath/<cube>, in
         * parallel. recoveryAndReplay calls it on the temporary, replayed workspace.
         */
        private fun createDifferencePBackupAndArchive(olapWorkspace: OlapWorkspace, backupPath: String, backupList: Set<String>) {
            DefaultThreadPoolExecutor("totalBackup").use { threadPool ->
                backupList.forEach { metaCubeName ->
                    threadPool.submit {
                        olapWorkspace.enterReadForBackup(metaCubeName) { cubeWorkspace, lock ->
                            CubeBackupWorkspace.create(backupPath).use { cubeBackupWorkspace ->
                                CubePBackup(cubeWorkspace, lock, olapWorkspace.rootPath, cubeBackupWorkspace).use { cubePBackup ->
                                    cubePBackup.createDifferencePBackup(Paths.get(backupPath, metaCubeName).toString())
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Resolves the folder for a named total backup under backupPath.
         */
        fun getOrCreateTotalFolder(backupPath: String, totalName: String): File = RedoUtil.getTotalRecordFolder(backupPath, totalName, true)

    }

    /**
     * Rejects a workspace with no cubes through require. It never replays, so the recorded
     * checkpoint equals backupPoint.
     */
    fun lockTotalBackup(olapWorkspace: OlapWorkspace, backupPoint: Long) {
        require(olapWorkspace.metadata.cubes.count > 0 )
        totalBackupCore(olapWorkspace, backupPoint, false)
    }

    /**
     * beginPoint is the end of the last total backup with a nonzero range, or 0 if there is none,
     * and backupPoint may not fall below it. For example, with a last end of 500, a backupPoint of
     * 500 only copies the previous backup under the new name, 700 makes a new backup, and 400
     * fails the require.
     */
    private fun totalBackupCore(olapWorkspace: OlapWorkspace, backupPoint: Long, isReplayCheckPoint: Boolean) {
        var totalBackupDir: File? = null
        try {
            val lastPoint = backupRecordWorkspace.lastTotalBackupWithoutZero
            val beginPoint = lastPoint?.end ?: 0L
            require(backupPoint >= 0 &&  beginPoint <= backupPoint)
            // The new folder name comes from the record workspace; differBackup later takes the
            // text before its first hyphen as the prefix that tags the cube archives.
            val totalName = backupRecordWorkspace.getBackupDir(BackupType.Total).name

            // Nothing happened since the last total backup. The previous folder is reused under
            // the new name instead of archiving every cube again.
            if (beginPoint == backupPoint) {
                if (lastPoint != null) {
                    copyPrevTotalBackupRecord(lastPoint, totalName)
                }
                return
            }

            totalBackupDir = getOrCreateTotalFolder(backupPath, totalName)
            val backupBuilder = differBackup(olapWorkspace, replicationWorkspace, backupPath, totalBackupDir)

            // Stays at backupPoint unless replay moves it forward to the master checkpoint.
            var checkPoint = backupPoint
            if (isReplayCheckPoint) {
                //replay
                val prefix = totalBackupDir.name.split("-", limit = 2)[0]
                checkPoint = replayCheckPoint(lsnContext, backupPoint, totalBackupDir, backupBuilder, prefix)
            }

            //save
            CubeMapFileContainer(totalBackupDir.absolutePath).save(backupBuilder)
            //save control file
            val file = OlapControlFile(ControlConfig(checkPoint, checkPoint, checkPoint), ControlHead())
            file.save(totalBackupDir.path)
            // The record is written last, so a backup record only exists once the cube map and
            // control file are saved.
            backupRecordWorkspace.writeBackupRecord(totalBackupDir.name, checkPoint, checkPoint)
        } catch (ex: Exception) {
            // totalBackupDir is still null if the failure happened before the folder was created,
            // so only a folder made by this call is deleted.
            totalBackupDir?.also {  FileTools.deleteDir(it) }
            throw ex
        }

    }

    /**
     * Uses the replication workspace's own OLAP workspace and enables replay up to the master
     * checkpoint.
     */
    fun totalBackup(backupPoint: Long) {
        totalBackupCore(replicationWorkspace.olapWorkspace, backupPoint, true)
    }

    /**
     * Reads the current redo page once, then polls every 10 ms until the master checkpoint reaches
     * it, for up to WAITCHECKPOINTTIMEOUT (300000 ms). If the checkpoint then differs from
     * backupPoint, redo in that range is replayed into the backup. The returned checkpoint becomes
     * the LSN recorded for the backup.
     */
    private fun replayCheckPoint(lsnContext: LSNContext,
                                 backupPoint: Long,
                                 totalBackupDir: File,
                                 backupBuilder: TotalBackupBuilderV1,
                                 date: String): Long {
        if (lsnContext !is MasterLSNContext) {
            throw NotSupportedException()
        } else {
            var checkPoint = 0L
            // Captured once, so pages written during the wait do not extend the target.
            val currentLSN: Long = lsnContext.currentPage

            val startTime = System.currentTimeMillis()
            while (true) {
                if (System.currentTimeMillis() - startTime > WAITCHECKPOINTTIMEOUT) {
                    throw Res.getRuntimeException(Res.olapBackupException_2, backupPoint, currentLSN, lsnContext.checkPoint)
                }
                if (lsnContext.checkPoint >= currentLSN) {
                    checkPoint = lsnContext.checkPoint
                    break
                }
                Thread.sleep(10)
            }

            // Example: backupPoint 700 and checkpoint 760 replay redo from page 700 up to 760.
            // When they are equal, the archives taken by differBackup already match.
            if (backupPoint != checkPoint) {
                val olapLogger = OlapContext.tryGetContext(IOlapLogger::class.java)
                olapLogger?.info("TotalBackup start replay, backupPoint: $backupPoint, checkPoint: $checkPoint")
                replyDifferCube(replicationWorkspace,
                        backupPoint,
                        checkPoint,
                        totalBackupDir.name,
                        backupBuilder,
                        date,
                        olapLogger)
            }
            return checkPoint
        }
    }

    /**
     * Copies the previous total folder over the new one, overwriting files, and records the same
     * start and end so the new name covers the same range.
     */
    private fun copyPrevTotalBackupRecord(lastPoint: BackupRecord, totalName: String) {
        getOrCreateTotalFolder(backupPath, lastPoint.name).copyRecursively(getOrCreateTotalFolder(backupPath, totalName), true)
        backupRecordWorkspace.writeBackupRecord(totalName, lastPoint.start, lastPoint.end)
    }

    /**
     * Scans the redo to see which cubes changed. An empty result means no cube needs a new
     * archive, so recovery is skipped.
     */
    private fun replyDifferCube(replicationWorkspace: ReplicationWorkspace,
                                backupPoint: Long,
                                checkPoint: Long,
                                totalBackupPath: String,
                                backupBuilder: TotalBackupBuilderV1,
                                date: String,
                                logger: IOlapLogger?) {
        val replayItems = redoItr(backupPoint, checkPoint, backupBuilder, totalBackupPath)
        if (replayItems.size == 0) {
            return
        }

        replayItems.replayMap.forEach { (_, item) ->
            logger?.info("TotalBackup replay info: cubeName: ${item.cubeName}, lastMetadataTid: ${item.lastMetadataTid}, curTid: ${item.curTid}, type: ${item.type}")
        }

        //recover
        recoveryAndReplay(totalBackupPath, backupBuilder, date, backupPoint, checkPoint, replicationWorkspace, replayItems)
    }

    /**
     * Recovers the cubes named in replayItems from this total backup into a temporary database,
     * then replays the redo range there. It archives difference backups from that database and
     * merges them into each cube's record for the date prefix before rewriting metadata. The
     * temporary directory is deleted on every path.
     */
    private fun recoveryAndReplay(totalBackupPath: String,
                                  backupBuilder: TotalBackupBuilderV1,
                                  date: String,
                                  backupPoint: Long,
                                  checkPoint: Long,
                                  replicationWorkspace: ReplicationWorkspace,
                                  replayItems: BackupReplayItems) {
        val tempDir = ITempFolder.createTempDirectory("OlapCompensate_TotalBackup")
        try {
            //recov to temp path
            val tempDirDatabasePath = Paths.get(tempDir.path, "tmpDatabase").toAbsolutePath().toString()
            FileTools.autoMakeDir(tempDirDatabasePath)
            var tmpOlapWorkspace: ReplicationWorkspace? = null
            try {
                // A separate workspace under the temp folder, so replay never touches the live
                // database.
                tmpOlapWorkspace = ReplicationWorkspace.createNoneWorkspace(tempDirDatabasePath)
                val cubeNameMap = replayItems.needRecoveryCubes
                // Restores from backupPath/total/<folder>, the total backup that differBackup has
                // just written.
                OlapRecovery.recovery(replicationWorkspace,
                                                tmpOlapWorkspace.olapWorkspace,
                                                Paths.get(backupPath, "total", totalBackupPath).toString(),
                                                backupPath,
                                                backupBuilder,
                                                cubeNameMap,
                                                tempDir)

                //redo
                redoReplay(backupPoint, checkPoint, tmpOlapWorkspace, replicationWorkspace, replayItems)

                //get diff
                val tempDirBackup = Paths.joinToFile(tempDir.path, "tmpBackup")
                FileTools.autoMakeDir(tempDirBackup.path)
                val backupList = replayItems.backupCubes
                // Archived into tmpBackup first, so the real cube folders are only changed in the
                // merge below.
                createDifferencePBackupAndArchive(tmpOlapWorkspace.olapWorkspace, tempDirBackup.path, backupList)

                //move back up file to backup path
                tempDirBackup.listFiles()?.forEach { file ->
                    val cubeName = file.name
                    // Only directories named after a cube in the backup list are merged; loose
                    // files and other folders are ignored.
                    if (!file.isFile && backupList.contains(cubeName)) {
                        file.listFiles()?.also { pBackupList ->
                            replicationWorkspace.getOrCreateCubeBackupWorkspace(cubeName).use { cubeBackupWorkspace ->
                                val record = cubeBackupWorkspace.tryGetBackupRecordByDate(date)
                                val cubeId = replayItems.getCubeId(cubeName)
                                // require throws IllegalArgumentException when the cube has no id
                                // or no replay entry, which aborts the total backup and deletes
                                // its folder.
                                require(cubeId != null)
                                val tid = replayItems.replayMap[cubeId]?.curTid
                                require(tid != null)
                                if (record == null) {
                                    val emptyRecord = PBackupRecord.createEmptyPBackupRecord(date, cubeBackupWorkspace.fileVersion, "Total")
                                    val newRecord = CubePBackupExecutor.replacePBackup(backupPath, cubeName, emptyRecord, pBackupList, tid, true)
                                    cubeBackupWorkspace.addPBackupRecord(newRecord)
                                } else {
                                    // All partitions are replaced only when the redo range held
                                    // DDL for the cube; otherwise only the archived partitions are
                                    // swapped.
                                    val allPartitionReplace = replayItems.existDDLRecord(cubeId)
                                    val newRecord = CubePBackupExecutor.replacePBackup(backupPath, cubeName, record, pBackupList, tid, allPartitionReplace)
                                    cubeBackupWorkspace.updateRecordByDate(date, newRecord)
                                }
                            }
                        }
                    }
                }

                //deal with index.json & backup.json
                dealIndexJsonAndBackupJson(totalBackupPath, tmpOlapWorkspace, replayItems, backupBuilder)
            } finally {
                // Both the replication wrapper and its inner OLAP workspace are closed before the
                // temp directory is deleted.
                tmpOlapWorkspace?.close()
                tmpOlapWorkspace?.olapWorkspace?.close()
            }
        } finally {
            FileTools.deleteDir(tempDir)
        }
    }

    /**
     * Brings the copied index.json and the cube map in line with the replayed state. Dropped cubes
     * are removed from both, and each cube in the temporary database's metadata gets a new entry
     * carrying the id recorded in replayItems. Every non-deleted replay entry then points the cube
     * map at its current tid.
     */
    private fun dealIndexJsonAndBackupJson(totalBackupPath: String,
                                           tmpOlapWorkspace: ReplicationWorkspace,
                                           replayItems: BackupReplayItems,
                                           backupBuilder: TotalBackupBuilderV1) {
        val dropCubes = replayItems.dropCubes
        // Reads the index.json that differBackup copied into this total folder, not the live one.
        val indexJsonBuilder = OlapMetadataBuilder.readFrom(Paths.get(backupPath, "total", totalBackupPath).toString())
        dropCubes.forEach { backupBuilder.remove(it); indexJsonBuilder.remove(it) }
        val replayedIndexJson = OlapMetadataBuilder.readFrom(tmpOlapWorkspace.olapWorkspace.rootPath).build()
        replayedIndexJson.cubes.forEach {
            val propertyMap = HashMap<String, String>()
            it.properties.forEach { entry -> propertyMap[entry.key] = entry.value }
            indexJsonBuilder.remove(it.name)
            // The !! throws if a replayed cube name has no id in replayItems.
            indexJsonBuilder.cubes.add(CubeEntry(replayItems.getCubeId(it.name)!!, it.name, propertyMap))
        }
        // Keeps ids ahead of cubes created during replay: a maxId of 12 with a maxCubeId of 15
        // becomes 15.
        indexJsonBuilder.maxId = max(indexJsonBuilder.maxId, replayItems.maxCubeId)
        indexJsonBuilder.save()

        replayItems.replayMap.forEach {
            if (it.value.type != BackupReplayType.DELETE) {
                val cubeName = it.value.cubeName
                // partitionInfo is left empty for these entries, unlike the ones differBackup
                // fills in.
                val backupValue = CubeMapValue(it.value.curTid, replayItems.prefixTotalBackupPath).apply {
                    partitionBackup = true
                }
                backupBuilder[cubeName] = backupValue
            }
        }
    }

    /**
     * Runs a ReplayCoordinator over the redo path with a slave context spanning backupPoint to
     * checkPoint, and polls every 10 ms until its next read page reaches checkPoint. This loop has
     * no timeout; it ends only on reaching checkPoint or on a coordinator error.
     */
    private fun redoReplay(backupPoint: Long,
                           checkPoint: Long,
                           tmpOlapWorkspace: ReplicationWorkspace,
                           replicationWorkspace: ReplicationWorkspace,
                           replayItems: BackupReplayItems) {
        val slaveContext = SlaveLSNContext(backupPoint, checkPoint, checkPoint)
        val coordinator = ReplayCoordinator(tmpOlapWorkspace,
                slaveContext,
                replicationWorkspace.redoSeqLogger.redoPath,
                replicationWorkspace.backupRecordWorkspace.backupPath,
                tmpOlapWorkspace.logger,
                ReplayContext(null, true, false, true, replayItems))
        coordinator.start()
        try {
        while (true) {
            if (coordinator.isError) {
                throw Res.getRuntimeException(Res.olapBackupException_4, backupPoint, checkPoint)
            }
            if (slaveContext.nextReadPage == checkPoint) {
                break
            }
            Thread.sleep(10)
        }
        } finally {
            coordinator.close()
        }
        // Checked again after close, so an error that appears after the loop ends still fails the
        // backup.
        if (coordinator.isError) {
            throw Res.getRuntimeException(Res.olapBackupException_4, backupPoint, checkPoint)
        }
    }

    /**
     * Reads the merged redo between backupPoint and checkPoint and sorts each record's cube into a
     * replay item. Cube create and CubeRecover records mark a cube NEW, drops mark it DELETE,
     * later records of created cubes only advance curTid, and records of cubes in the live
     * metadata become REPLAY entries. It throws unless the reader stops exactly at checkPoint.
     */
    private fun redoItr(backupPoint: Long, checkPoint: Long, totalBackupBuilder: TotalBackupBuilderV1, totalBackupPath: String): BackupReplayItems {
        val prefix = totalBackupPath.split("-", limit = 2)[0]
        val replayItems = BackupReplayItems(prefix)
        val slaveLSNContext = SlaveLSNContext(backupPoint, checkPoint, checkPoint)
        val redoSeqLogger = replicationWorkspace.redoSeqLogger
        val recordItr = RedoMergedRecordCombineReader(redoSeqLogger, slaveLSNContext)
        recordItr.use {
            while (recordItr.next()) {
                val recordWithPage = recordItr.current
                val curPage = recordWithPage.startPage
                val version = curPage.version
                // Page versions 0 to 3, inclusive, are the only ones accepted.
                if (version !in 0..3) {
                    throw Res.getNotSupportedException("replay error,not support new page version.")
                }

                val record = recordWithPage.record
                // Tracked for every record, including drops and creates, so
                // dealIndexJsonAndBackupJson can raise maxId.
                replayItems.maxCubeId = max(replayItems.maxCubeId, record.cubeId)
                if (record.redoType == RedoType.CubeRecover) {

                    val cubeName = (record as CubeRecoverRecord).cubeName
                    val replayInfo = BackupReplayInfo(cubeName, Long.MIN_VALUE, record.tid, BackupReplayType.NEW)
                    replayItems[record.cubeId] = replayInfo
                    replayItems.addDDLRecordMark(record.cubeId)
                    continue
                }

                var needReplayMetaCmd = false
                if (record.redoType == RedoType.METADATA) {
                    val ddlCmd = (record as IDDLRecord).getDDLCommand()
                    val command = JsonHelper.mapper.readValue(ddlCmd, MetadataCommandInfo::class.java)
                    if (command.metadataType == MetadataTypes.Cube) {
                        if (command.action == CommandTypes.drop) {
                            val replayInfo = BackupReplayInfo(command.name, Long.MIN_VALUE, record.tid, BackupReplayType.DELETE)
                            replayItems[record.cubeId] = replayInfo
                            replayItems.addDDLRecordMark(record.cubeId)
                            continue
                        } else if (command.action == CommandTypes.create) {
                            val replayInfo = BackupReplayInfo(command.name, Long.MIN_VALUE, record.tid, BackupReplayType.NEW)
                            replayItems[record.cubeId] = replayInfo
                            replayItems.addDDLRecordMark(record.cubeId)
                            continue
                        }
                    }

                    // Member and tag commands change cube data that the archive may not hold, so
                    // they must be replayed and never count as a valid metadata tid.
                    if (command.metadataType == MetadataTypes.SimpleMember || command.metadataType == MetadataTypes.Tag) {
                        needReplayMetaCmd = true
                    }
                }

                // For a cube that replayItems reports as created, later records only move its
                // current tid, because the cube is restored from its new state.
                if (replayItems.isCreateCube(record.cubeId)) {
                    replayItems.updateCurTid(record.cubeId, record.tid)
                    continue
                }

                // The name comes from the live metadata; records for cube ids missing there are
                // ignored.
                val cubeName = getCubeNameByCubeId(record.cubeId)
                if (cubeName != null) {
                    // Valid only for a non-member, non-tag metadata record whose tid is positive
                    // and no greater than the tid in the total backup. With a backup tid of 40, a
                    // metadata record at 35 is valid and one at 45 is not.
                    val isValidTid = record.tid > 0 && record.tid <= totalBackupBuilder[cubeName].tid && (record.redoType == RedoType.METADATA && !needReplayMetaCmd)
                    if (replayItems.contains(record.cubeId)) {
                        if (isValidTid) {
                            replayItems.updateLastMetadataTid(record.cubeId, record.tid)
                        }
                        replayItems.updateCurTid(record.cubeId, record.tid)
                    } else {
                        // Long.MIN_VALUE marks that no metadata tid inside the backup was found
                        // yet.
                        val tid = if (isValidTid) record.tid else Long.MIN_VALUE
                        val replayInfo = BackupReplayInfo(cubeName, tid, record.tid, BackupReplayType.REPLAY)
                        replayItems[record.cubeId] = replayInfo
                    }
                    // Metadata records set the DDL mark that forces a full partition replace; DML
                    // records only note the partition they touched.
                    if (record.redoType == RedoType.METADATA) {
                        replayItems.addDDLRecordMark(record.cubeId)
                    } else if (record is IDMLRecord) {
                        replayItems.setPartitionId(record.cubeId, record.partitionId)
                    }
                }
            }
            // The reader must stop exactly at checkPoint; stopping short means the redo range was
            // not fully read.
            if (slaveLSNContext.nextReadPage != checkPoint) {
                throw IllegalArgumentException("read redo error: slaveLSNContext.nextReadPage: ${slaveLSNContext.nextReadPage}, checkPoint: ${checkPoint}")
            }
        }

        return replayItems
    }

    /**
     * Looks the id up in the live metadata and returns null when no cube has it.
     */
    private fun getCubeNameByCubeId(cubeId: Int): String? {
        return replicationWorkspace.olapWorkspace.metadata.cubes.tryGetCubeNameById(cubeId)
    }
}
