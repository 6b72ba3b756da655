/*
 * Fronts an OLAP database: the constructor reads the metadata under the database path into an
 * OlapWorkspace, optionally starts its GC, and wraps it in a ReplicationWorkspace that holds the
 * current replication node. Query, write, compute and metadata requests check the requested action
 * against the workspace-level and cube-level access strategies, then run an executor on the cube
 * or sandbox workspace named by the session. Backup and recovery calls hand the replication
 * workspace, the cube workspace and a read lock to backup executors, and unload a cube afterwards
 * if it was not loaded before the call. start must be called to start the current node, and close
 * shuts replication down before the olap workspace.
 */
package kd.bos.olapServer2.server

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDateTime
import java.util.Date

import kd.bos.olapServer2.asyncTasks.CubeTaskChartData
import kd.bos.olapServer2.backup.BackupCommandExecutor
import kd.bos.olapServer2.backup.PBackupCommandExecutor
import kd.bos.olapServer2.backup.RecoveryCommandExecutor
import kd.bos.olapServer2.backup.RedoTraceIterableWrapper
import kd.bos.olapServer2.backup.TransactionTraceQueryExecutor
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.dynamicCalcAndStored
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MemberMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import kd.bos.olapServer2.function.FunctionCommandExecutor
import kd.bos.olapServer2.function.FunctionDefine
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.metadata.partitions.CachePartitionItem
import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItemCollection
import kd.bos.olapServer2.metadata.sandboxs.MetadataSandboxCommandExecutor
import kd.bos.olapServer2.monitorReports.OlapHealthReportContainer
import kd.bos.olapServer2.performanceStatistics.BenchmarkTaskBuilder
import kd.bos.olapServer2.replication.BackupRecordWorkspace
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.replication.CleanedBackupFileInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.OlapBackupCommandExecutor
import kd.bos.olapServer2.replication.OlapLogger
import kd.bos.olapServer2.replication.OlapRecoveryCommandExecutor
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.ReplicationNone
import kd.bos.olapServer2.replication.ReplicationSlave
import kd.bos.olapServer2.replication.TimeCubeBackupCommandExecutor
import kd.bos.olapServer2.security.OlapActions
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspaceUtils
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SaveCommandExecutor
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.ITransaction
import kd.bos.olapServer2.transactions.TransactionTypes
import kd.bos.olapServer2.transactions.WriteTransaction
import kd.bos.olapServer2.query.SelectCommandExecutor
import kd.bos.olapServer2.metadata.VirtualMemberContext

/**
 * The primary constructor takes an explicit replication context; the secondary one supplies the
 * empty context for a server with no replication settings.
 */
class OlapServer(private val databasePath: String, startGC: Boolean = false, gcTimePeriod: Long = -1, replicationContext: ReplicationContext) : Closeable {
    /**
     * Metadata is read from databasePath once, here, while the object is built; the GC is started
     * only when startGC is true, and gcTimePeriod is passed on unchanged, including its default of
     * -1.
     */
    internal val olapWorkspace: OlapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(databasePath), databasePath).apply {
        if (startGC) {
            this.startGC(gcTimePeriod)
        }
    }

    /**
     * Must stay below olapWorkspace, because Kotlin runs property initializers in declaration
     * order and this one reads olapWorkspace.
     */
    internal val replicationWorkspace: ReplicationWorkspace = ReplicationWorkspace(olapWorkspace, replicationContext)

    /**
     * Also reads olapWorkspace, so it relies on the same initialization order.
     */
    val healthReports = OlapHealthReportContainer(olapWorkspace)

    constructor(rootPath: String, startGC: Boolean = false, gcTimePeriod: Long = -1) : this(rootPath, startGC, gcTimePeriod, ReplicationContext.emptyContext)

    /**
     * The token comes from the current node's context, so its value depends on the node role
     * chosen by the replication workspace.
     */
    fun getProxyToken() = replicationWorkspace.currentNode.context.proxyToken
    fun isNoneNode(): Boolean = replicationWorkspace.currentNode.value is ReplicationNone
    fun isMaster(): Boolean = replicationWorkspace.isMaster()
    fun currentNode(): IReplicationNode = replicationWorkspace.currentNode.value

    /**
     * Construction only builds the node; it does nothing until this starts it.
     */
    fun start() {
        replicationWorkspace.currentNode.value.start()
    }

    /**
     * The logger is pushed into OlapContext so code called by the executor can reach it. The inner
     * finally pops it even when the backup throws. The outer catch reports only when isReport is
     * true, and always rethrows the original Throwable. The LSN is logged before and after, which
     * gives the range the backup covered.
     */
    fun backupOlap(backupType: BackupType, logger: IOlapLogger, isReport: Boolean) {
        try {
            try {
                OlapContext.push(logger)
                logger.info("start total backup, backupPoint: ${replicationWorkspace.currentNode.value.currentLSN}...")
                OlapBackupCommandExecutor(replicationWorkspace, backupType).run()
                logger.info("total backup finish. endPoint: ${replicationWorkspace.currentNode.value.currentLSN}")
            } finally {
                OlapContext.pop(logger)
            }
        } catch (t: Throwable) {
            val message = "TotalBackupFailed: ${t.message}"
            if (isReport) {
                logger.reportAndError("TotalBackupFailed-${Date()}", null, message, t)
            }
            throw t
        }
    }

    fun recoveryOlap(redoPath: String, backupFileDirPath: String) {
        OlapRecoveryCommandExecutor(replicationWorkspace, redoPath, backupFileDirPath).run()
    }

    /**
     * Returns an empty list unless the configured backup path is non-empty and a backup.record
     * file exists under it, so a node with no backup history never reaches the record workspace.
     */
    fun getBackupRecords(): List<String> {
        val backupPath = replicationWorkspace.currentNode.conf._node.backupPath
        val backupRecordPath = Paths.get(backupPath, "backup.record").toString()
        return if (backupPath.isNotEmpty() && FileTools.isExist(backupRecordPath)) {
            replicationWorkspace.backupRecordWorkspace.getBackupRecords()
        } else {
            listOf()
        }
    }

    /**
     * use closes the cube backup workspace once the record dates have been read, even if reading
     * fails.
     */
    fun getPBackupRecords(cubeName: String): List<String> {
        return replicationWorkspace.getOrCreateCubeBackupWorkspace(cubeName).use {
            it.allBackupRecord.map { it.date }
        }
    }

    fun packageBackupByRecord(cubeName: String, backupPath: String, outputStream: OutputStream, date: String) {
        replicationWorkspace.packageBackupByRecord(cubeName, backupPath, outputStream, date)
    }

    fun getReplicationDisplayInfo(): HashMap<String, Any> {
        return replicationWorkspace.currentNode.value.getDisplayInfo()
    }

    fun slaveToMaster() {
        (replicationWorkspace.slaveToMaster())
    }

    /**
     * A None node has no redo path, so this throws instead of returning one; cleanRecoveryTmpFiles
     * relies on its own catch to absorb that.
     */
    fun getRedoPath(): String {
        if (replicationWorkspace.currentNode.value is ReplicationNone) {
            throw NotSupportedException("None node can't get redoPath")
        }
        return replicationWorkspace.currentNode.conf._node.redoPath
    }

    fun getBackupPath(): String {
        return replicationWorkspace.currentNode.conf._node.backupPath
    }

    /**
     * The olap-level strategy is checked for every call; the cube-level one only when a cube
     * workspace is given, so passing null (as recovery and new-cube metadata updates do) checks
     * the server level alone.
     */
    private fun verify(cubeWorkspace: CubeWorkspace?, action: OlapActions) {
        olapWorkspace.accessStrategies.verify(action)
        cubeWorkspace?.accessStrategies?.verify(action)
    }

    /**
     * No access check is made here; the transaction is tied to whichever replication node is
     * current at this moment.
     */
    fun beginTransaction(cubeName: String, type: TransactionTypes): ITransaction {
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        val node = replicationWorkspace.currentNode.value
        return cubeWorkspace.transactionManager.beginTransaction(type, node)
    }

    /**
     * Sandbox sessions are rejected by require with an IllegalArgumentException. The cube creator
     * is captured before the backup: isNeedUnload is true when the cube exists but is not yet
     * loaded, so the backup itself loads it. Once use has closed the backup workspace, also
     * unloads the cube, restoring its earlier unloaded state. Returns the count reported by the
     * executor.
     */
    fun backup(backupCommandInfo: BackupCommandInfo, session: OlapSession, outputStream: OutputStream): Long {
        require(session.sandBoxIdentity == null)

        val cubeName = session.cubeName
        val creator = olapWorkspace.tryGetCubeWorkspaceCreator(cubeName)
        val isNeedUnload = creator != null && !creator.isInitialized

        return replicationWorkspace.getOrCreateCubeBackupWorkspace(cubeName).use {
            // enterReadForBackup supplies the cube workspace and the read lock; the executor
            // receives the lock so it can manage it during the copy.
            val backupCount = olapWorkspace.enterReadForBackup(
                cubeName) { cubeWorkspace, lock ->
                verify(cubeWorkspace, OlapActions.ActionCubeBackup)
                val executor = BackupCommandExecutor(backupCommandInfo, cubeWorkspace,
                    outputStream, lock, databasePath, it)
                executor.run()
            }

            backupCount
        }.also {
            if (isNeedUnload) {
                creator?.tryUnload()
            }
        }
    }

    /**
     * Same load, backup and unload sequence as backup, but writes into the directory named by
     * dateDirName with the given type instead of to a stream.
     */
    fun pBackup(session: OlapSession, dateDirName: String, type: String): Long {
        require(session.sandBoxIdentity == null)

        val cubeName = session.cubeName
        val creator = olapWorkspace.tryGetCubeWorkspaceCreator(cubeName)
        val isNeedUnload = creator != null && !creator.isInitialized

        return replicationWorkspace.getOrCreateCubeBackupWorkspace(cubeName).use {
            val backupCount = olapWorkspace.enterReadForBackup(
                cubeName) { cubeWorkspace, lock ->
                verify(cubeWorkspace, OlapActions.ActionCubeBackup)
                val executor = PBackupCommandExecutor(cubeWorkspace, dateDirName, lock, databasePath, it, type)
                executor.run()
            }

            backupCount
        }.also {
            if (isNeedUnload) {
                creator?.tryUnload()
            }
        }
    }

    /**
     * Unlike backup and pBackup, this makes no sandbox check and no access check here; the
     * executor works from the replication workspace and the session's cube name.
     */
    fun timeBackup(backupCommandInfo: TimeBackupCommandInfo, session: OlapSession, outputStream: OutputStream) {
        val cubeName = session.cubeName
        TimeCubeBackupCommandExecutor(
            replicationWorkspace, cubeName, backupCommandInfo, outputStream).run()
    }

    /**
     * The cube name comes from the command, not from the session. Only the olap-level recovery
     * permission is verified, because the target cube may not exist yet. A fresh id from
     * assignNextId is handed to the executor.
     */
    fun recovery(command: RecoveryCommandInfo, session: OlapSession, webInputStream: InputStream, fileName: String? = null) {
        require(session.sandBoxIdentity == null)

        val cubeName = command.cubeName
        verify(null, OlapActions.ActionCubeRecovery)

        val executor = RecoveryCommandExecutor(olapWorkspace, command, cubeName, databasePath, webInputStream, olapWorkspace.assignNextId(), fileName, replicationWorkspace)
        executor.run()
    }

    /**
     * A VirtualMemberContext is pushed for the whole query and popped in finally, so it never
     * leaks to later calls on this thread. The result is buffered in memory and turned into a
     * String with ByteArrayOutputStream.toString, which decodes with the platform default charset;
     * return@use makes that string the value of the use block.
     */
    fun query(selectCommand: SelectCommandInfo, session: OlapSession): String {
        return executeCommand(session, OlapActions.ActionQuery) {
            val context = VirtualMemberContext()
            try {
                OlapContext.push(context)
                val executor = SelectCommandExecutor(selectCommand, olapWorkspace, it)
                val outputSteam = ByteArrayOutputStream()
                outputSteam.use {
                    executor.buildResult(outputSteam)
                    return@use outputSteam.toString()
                }
            } finally {
                OlapContext.pop(context)
            }
        }
    }

    /**
     * Writes straight to the caller's stream and does not close it, so the caller owns outStream;
     * outputStreamZipMode is passed to the executor unchanged.
     */
    fun queryStream(selectCommand: SelectCommandInfo, session: OlapSession, outStream: OutputStream, outputStreamZipMode: String = "") {
        executeCommand(session, OlapActions.ActionQuery) {
            val context = VirtualMemberContext()
            try {
                OlapContext.push(context)
                val executor = SelectCommandExecutor(selectCommand, olapWorkspace, it, outputStreamZipMode)
                executor.buildResult(outStream)
            } finally {
                OlapContext.pop(context)
            }
        }
    }

    /**
     * Rows are pushed to consumer as arrays while the result is built, so nothing is buffered here
     * as a whole.
     */
    fun query(selectCommand: SelectCommandInfo, session: OlapSession, consumer: (Array<Any?>) -> Unit) {
        executeCommand(session, OlapActions.ActionQuery) {
            val context = VirtualMemberContext()
            try {
                OlapContext.push(context)
                val executor = SelectCommandExecutor(selectCommand, olapWorkspace, it)
                executor.buildResult(consumer)
            } finally {
                OlapContext.pop(context)
            }
        }
    }

    /**
     * A cube workspace is resolved only for cube-level functions with a non-empty cube name;
     * otherwise the executor gets null. A session with a sandbox identity gets the sandbox
     * workspace instead of the cube's own. No access check is made here.
     */
    fun executeFunction(functionCommandInfo: FunctionCommandInfo, session: OlapSession): ImmutablePropertyBag {
        val cubeName = session.cubeName
        var cubeWorkspace: CubeWorkspace? = null

        if (!functionCommandInfo.olapLevel && cubeName.isNotEmpty()) {
            cubeWorkspace = if (session.sandBoxIdentity == null)
                olapWorkspace.getCubeWorkspace(cubeName)
            else
                olapWorkspace.getSandboxWorkspace(cubeName, session.sandBoxIdentity)
        }

        val executor = FunctionCommandExecutor(functionCommandInfo, olapWorkspace, cubeWorkspace, currentNode())
        return executor.execute()
    }

    /**
     * The session transaction is passed only if it is a WriteTransaction; any other transaction,
     * or none, becomes null for the executor.
     */
    fun write(saveInfo: SaveCommandInfo, reader: BufferedReader, session: OlapSession) {
        return executeCommand(session, OlapActions.ActionWrite) {
            SaveCommandExecutor(olapWorkspace, it, saveInfo, reader, session.transaction as? WriteTransaction).write()
        }
    }

    fun write(saveInfo: SaveCommandInfo, dataValuesList: Iterator<Array<Any>>, session: OlapSession) {
        return executeCommand(session, OlapActions.ActionWrite) {
            SaveCommandExecutor(olapWorkspace, it, saveInfo, dataValuesList, session.transaction as? WriteTransaction).write()
        }
    }

    /**
     * verify is called again inside the block. On the sandbox path, executeCommand checks only the
     * query permission, so this is where the compute permission is checked there. ProcessContext
     * is filled with the session and this server before the executor runs, and use closes it
     * afterwards.
     */
    fun computing(computingCommand: ComputingCommandInfo, session: OlapSession) {
        executeCommand(session, OlapActions.ActionCompute) {
            verify(it, OlapActions.ActionCompute)
            ProcessContext().use { ctx ->
                ctx.session = session
                ctx.olapServer = this

                val computingExecutor = ComputingExecutor(it)
                computingExecutor.compute(computingCommand)
            }
        }
    }

    /**
     * Without a sandbox, the command runs through olapWorkspace.execute and both strategies are
     * checked for actionCode. With a sandbox, only the olap-level strategy is checked, and always
     * against ActionQuery, whatever actionCode is. The block's result is returned as is.
     */
    private fun <R> executeCommand(session: OlapSession, actionCode: OlapActions, action: (CubeWorkspace) -> R): R {
        return if (session.sandBoxIdentity == null) {
            olapWorkspace.execute(session.cubeName) {
                verify(it, actionCode)
                action(it)
            }
        } else {
            olapWorkspace.enterSandbox(session.cubeName, session.sandBoxIdentity, {
                olapWorkspace.accessStrategies.verify(OlapActions.ActionQuery)
                action(it)
            })
        }
    }

    /**
     * tryGet gives null for a cube that does not exist yet, for example on create, and then only
     * the olap-level permission is checked. The sandbox path makes no access check of its own.
     */
    fun updateMetadata(metadataCommand: MetadataCommandInfo, session: OlapSession) {
        val cubeName = session.cubeName
        if (session.sandBoxIdentity == null) {
            verify(olapWorkspace.tryGet(cubeName), OlapActions.ActionMetadataUpdate)
            val executor = MetadataCommandExecutor(metadataCommand, olapWorkspace, cubeName, session.transaction)
            executor.execute()
            // Only after creating a cube, and only on a master node, asks the transaction context
            // to try a checkpoint; on other nodes the safe cast yields null and nothing happens.
            if (metadataCommand.metadataType === MetadataTypes.Cube && metadataCommand.action === CommandTypes.create) {
                (this.currentNode() as? ReplicationMaster)?.transactionContext?.tryCheckPoint()
            }
        } else {
            val executor = MetadataSandboxCommandExecutor(metadataCommand, olapWorkspace, cubeName, session.sandBoxIdentity)
            executor.run()
        }
    }

    fun getStatus() = replicationWorkspace.status

    fun getPlugins() = olapWorkspace.plugins

    /**
     * Replication is closed first, while the olap workspace it wraps is still open.
     */
    override fun close() {
        replicationWorkspace.close()
        olapWorkspace.close()
    }

    fun getCubes(): List<String> {
        return olapWorkspace.metadata.cubes.map({ it.name })
    }

    /**
     * Lists the subdirectories of the backup path, skipping names in
     * BackupRecordWorkspace.BACKUP_DIRECTORY. listFiles returns null when the directory cannot be
     * read, and the result is then empty, as it is when the path is not a directory.
     */
    fun getBackupCubes(): Array<String> {
        val backupDir = replicationWorkspace.currentNode.conf._node.backupPath.fileSafeConstructor()
        if (backupDir.isDirectory) {
            val availableDirs = backupDir.listFiles()
            if (availableDirs != null) {
                return availableDirs.filter { it.isDirectory && !(it.name in BackupRecordWorkspace.BACKUP_DIRECTORY) }.map { it.name }.toTypedArray()
            }
        }

        return arrayOf()
    }

    fun getCubeMetadata(cubeName: String): String {
        val workspace = olapWorkspace.tryGet(cubeName)
        // Returns an empty string for an unknown cube; with(Cube) brings toJsonV2 into scope for
        // the metadata.
        return if (workspace == null) "" else with(Cube) { workspace.metadata.toJsonV2() }
    }

    fun getCubeMeasures(cubeName: String): Array<String> {
        val workspace = olapWorkspace.tryGet(cubeName)
        // Returns an empty array when the cube is unknown.
        return workspace?.metadata?.measures?.map { it.name }?.toTypedArray() ?: arrayOf()
    }

    fun getMembers(cubeName: String, dimName: String): Sequence<String> {
        val workspace = olapWorkspace.tryGet(cubeName)
        val members = workspace?.metadata?.dimensions?.get(dimName)?.members
        // Returns an empty sequence when the cube is unknown or the dimension lookup gives null.
        return members?.names?.asSequence() ?: sequenceOf()
    }

    /**
     * Uses getCubeWorkspace rather than tryGet, so an unknown cube is handled by the workspace
     * instead of giving a default.
     */
    fun getRowCount(cubeName: String): Long {
        return olapWorkspace.getCubeWorkspace(cubeName).rowCount
    }

    fun getTransactionVersion(cubeName: String): Long {
        return olapWorkspace.getTransactionVersion(cubeName)
    }

    /**
     * "name" is put first, so a cube property also called "name" overwrites it: cube "Sales" with
     * property name=Alt yields name=Alt. An unknown cube yields only the name entry.
     */
    fun getCubeProperties(cubeName: String): Map<String, String> {
        val map = HashMap<String, String>()
        map["name"] = cubeName
        olapWorkspace.metadata.cubes.tryGet(cubeName)?.properties?.forEach { (k, v) ->
            map[k] = v
        }

        return map
    }

    fun getFunctionInfo(name: String): FunctionInfo {
        return olapWorkspace.functions.getFunctionInfo(name)
    }

    fun getFunctionDefines(): Iterable<FunctionDefine> {
        return olapWorkspace.functions.functionDefines
    }

    fun checkExecuteByFreeSpace() {
        olapWorkspace.checkExecuteByFreeSpace()
    }

    /**
     * Lists the .tmp files in the recovery directory under the redo path. Everything after the
     * last underscore of the base name is read as epoch milliseconds, so "part_1000.tmp" gives
     * 1000; a name with no underscore gives index -1 + 1 = 0, which takes the whole name. Any
     * failure, such as a non-numeric suffix, a None node or a failed delete, ends the loop and is
     * only printed to stderr.
     */
    fun cleanRecoveryTmpFiles() {
        try {
            val tmpFiles =  Paths.toFile(RecoveryFiles.getOrCreatePath(getRedoPath())).listFiles{ _, name  -> name.endsWith(".tmp") }
            val now = System.currentTimeMillis()
            if (tmpFiles != null && tmpFiles.isNotEmpty()) {
                for (file in tmpFiles) {
                    val s = file.nameWithoutExtension
                    val sub = s.substring(s.lastIndexOf("_") + 1, s.length)
                    // 文件名末尾的时间戳超过7天才删除
                    if (now - sub.toLong() > 7 * 24L * 60L * 60L * 1000L) {
                        // A failed delete throws here, which leaves the remaining files for a
                        // later run.
                        require(file.delete())
                    }
                }
            }
        } catch (t: Throwable) {
            System.err.println("clean recovery tmp file failed:${t.message ?: ""}")
        }
    }

    /**
     * Acts only when dynamicCalcAndStored is off. It deletes each directory in a cube folder whose
     * name contains CachePartitionItem.key, and logs the names it actually removed. Nothing is
     * logged when none were removed.
     */
    fun cleanDSCacheFolder() {
        if (!dynamicCalcAndStored) {
            val cleanCacheFolders = mutableListOf<String>()
            olapWorkspace.metadata.cubes.forEach {
                val cubePath = Paths.get(olapWorkspace.rootPath, it.name)
                cubePath.toFile().listFiles({
                    file, name ->
                    file.isDirectory && name.contains(CachePartitionItem.key)
                })?.forEach {
                    cacheFolder ->
                    if (FileTools.deleteDir(cacheFolder)) {
                        cleanCacheFolders.add(cacheFolder.name)
                    }
                }
            }

            if (cleanCacheFolders.isNotEmpty()) {
                OlapLogger.info("cleanDSCacheFolder success:[{}]", cleanCacheFolders.joinToString(","))
            }
        }
    }

    /**
     * nowTime defaults to the current clock but can be passed in, which fixes the cutoff used to
     * decide which records are out of date.
     */
    fun cleanBackupFiles(logger: IOlapLogger, nowTime: Long = System.currentTimeMillis()): List<CleanedBackupFileInfo> {
        return replicationWorkspace.backupRecordWorkspace.cleanBackupRecords(replicationWorkspace, logger,
            olapWorkspace.metadata.cubes, nowTime)
    }

    /**
     * Master and slave nodes delete their own old redo files; any other node returns Instant.MAX.
     */
    fun deleteOutDateRedoFiles(): Instant? {
        return when (val node = currentNode()) {
            is ReplicationMaster -> node.deleteOutDateRedoFiles()
            is ReplicationSlave -> node.deleteOutDateRedoFiles()
            else -> Instant.MAX
        }
    }

    /**
     * use closes the benchmark builder after run, even if the run throws.
     */
    fun executeBenchmarkTask() {
        BenchmarkTaskBuilder(databasePath, false).use {
            it.run()
        }
    }

    /**
     * The cube is resolved before the role check, so an unknown cube fails first. Only a master
     * can run the trace; every other node role gets a not-supported exception.
     */
    fun getRedoTraceInfo(
            cubeName: String,
            cellKeys: List<Map<String, String>>,
            measureName: String,
            token: Long?,
            deadlineTime: LocalDateTime
    ): RedoTraceIterableWrapper {
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        val master = currentNode()
        if (master is ReplicationMaster) {
            return TransactionTraceQueryExecutor(master, cubeWorkspace, cellKeys, measureName, token, deadlineTime).run()
        } else {
            throw Res.getNotSupportedException("only master node can get redoInfo")
        }
    }

    /**
     * Serializes the cube's task chart data to JSON with the shared Jackson mapper.
     */
    fun getCubeTasks(cubeName: String): String {
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        return JsonHelper.mapper.writeValueAsString(CubeTaskChartData(cubeWorkspace))
    }

    /**
     * Cancels the tasks in the given partition whose taskId matches.
     */
    fun cancelSingleTask(cubeName: String, partitionId: Int, taskId: Long) {
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        cubeWorkspace.taskCenter.cancelTask(partitionId) {it.taskId == taskId }
    }

    fun cancelCubeTasks(cubeName: String) {
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        with(CubeWorkspaceUtils) { cubeWorkspace.cancelAllDSTask() }
    }

    /**
     * Collects dimensions that have any calculated member. When the cube has real partitions,
     * dimensions associated with partitioning are left out. For example, with dimensions A and B
     * both holding calculated members and B partition-associated, only A is returned. Each entry
     * records whether dynamic-calc or stored-calc members exist.
     */
    fun getDynamicCalcDimensions(cubeName: String): String {
        val result = mutableListOf<DimensionsVO>()
        val cube = olapWorkspace.getCubeWorkspace(cubeName).metadata
        val partitionItems = cube.partitionItems
        cube.dimensions.forEach {
            dimension -> run {
                val dimensionName = dimension.name
                if (partitionItems is EmptyPartitionItemCollection) {
                    if (dimension.existAnyCalculatedMember) {
                        result.add(DimensionsVO(dimensionName, dimension.existAnyDynamicCalcMember, dimension.existAnyDStoredMember))
                    }
                } else if (dimension.existAnyCalculatedMember && !partitionItems.associatedDimension.contains(cube.dimensions.get(dimensionName))) {
                    result.add(DimensionsVO(dimensionName, dimension.existAnyDynamicCalcMember, dimension.existAnyDStoredMember))
                }
            }
        }

        return JsonHelper.mapper.writeValueAsString(result)
    }

    /**
     * Reads ConcatMe.txt from the parent directory of the database path, or returns an empty
     * string when the file is absent.
     */
    fun queryConcatMeInfo(): String {
        val parentPath = Paths.get(this.databasePath).parent.toString()
        val profile = Paths.get(parentPath, "ConcatMe.txt").toFile()
        return if (profile.exists()) profile.readText() else ""
    }

    /**
     * Each dimension in dynamicCalcDims has its DynamicCalcAndStored members switched to
     * DynamicCalc, and each in dynamicCalcAndStoreDims the reverse. Every dimension gets its own
     * alter command through updateMetadata with this session, so access checks and sandbox routing
     * follow that method. Metadata is re-read per dimension, so earlier changes are visible to
     * later ones.
     */
    fun exchangeDCAndDCS(session: OlapSession, cubeName: String, dynamicCalcDims: List<String>, dynamicCalcAndStoreDims: List<String>) {
        fun exchangeCore(dimensionName: String, targetType: MemberStorageTypes) {
            val dimsion = olapWorkspace.getCubeWorkspace(cubeName).metadata.dimensions.get(dimensionName)
            // Returns early, issuing no command, when the dimension has no member of the source
            // type, so an already converted dimension is skipped.
            val sourceType = when (targetType) {
                MemberStorageTypes.DynamicCalc -> {
                    if (!dimsion.existAnyDStoredMember) {
                        return
                    }

                    MemberStorageTypes.DynamicCalcAndStored
                }

                MemberStorageTypes.DynamicCalcAndStored -> {
                    if (!dimsion.existAnyDynamicCalcMember) {
                        return
                    }

                    MemberStorageTypes.DynamicCalc
                }

                else -> throw RuntimeException()
            }

            // The command targets members of "cube.dimension" and lists only members whose storage
            // type matches the source type.
            val info = MetadataCommandInfo()
            info.action = CommandTypes.alter
            info.metadataType = MetadataTypes.Member
            info.ownerUniqueName = "$cubeName.$dimensionName"
            dimsion.members.forEach {
                if (it.storageType == sourceType) {
                    info.items.add(MemberMetadataItem(it.name).apply {
                        storageType = targetType
                    })
                }
            }

            updateMetadata(info, session)
        }

        dynamicCalcDims.forEach { exchangeCore(it, MemberStorageTypes.DynamicCalc) }
        dynamicCalcAndStoreDims.forEach { exchangeCore(it, MemberStorageTypes.DynamicCalcAndStored) }
    }

    /**
     * Plain value holder serialized by the Jackson mapper in getDynamicCalcDimensions; its vals
     * give the JSON properties.
     */
    private inner class DimensionsVO(val dimensionName: String, val existAnyDynamicCalcMember: Boolean, val existAnyDStoredMember: Boolean)
}
