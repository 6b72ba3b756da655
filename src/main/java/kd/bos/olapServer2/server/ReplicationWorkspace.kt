/*
 * Holds an OLAP server's replication role: master, slave or none, chosen once from replication.xml
 * by the companion's init before any other field is set. The role sits in an atomic node proxy,
 * and a separate atomic status drives a status access strategy on the OLAP workspace. The init
 * block then builds the sequence redo logger and bloom filter, links the context back to this
 * object, registers the two plugins, migrates and upgrades backup data, and opens the backup
 * record workspace. Role changes run on a background thread that close() joins before closing the
 * node.
 */
package kd.bos.olapServer2.server

import java.io.Closeable
import java.io.OutputStream
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicReference
import kd.bos.olapServer2.backup.CubePackagePBackupExecutor
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogNameStrategy
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.toFile
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.replication.BackupRecordUpgrade
import kd.bos.olapServer2.replication.BackupRecordWorkspace
import kd.bos.olapServer2.replication.CubeBackupWorkspace
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.OlapLogger
import kd.bos.olapServer2.replication.OlapReplicationMasterPlugin
import kd.bos.olapServer2.replication.RedoBloomFilter.BloomFilterContainer
import kd.bos.olapServer2.replication.RedoUtil
import kd.bos.olapServer2.replication.ReplicationConf
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.ReplicationNone
import kd.bos.olapServer2.replication.ReplicationSlave
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.replication.WritedRedoFile
import kd.bos.olapServer2.security.IAccessStrategy
import kd.bos.olapServer2.security.OlapActions
import kd.bos.olapServer2.security.StatusAccessStrategy
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.plugins.OlapDynamicCalcAndStoredPlugin
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.HttpTools
import kd.bos.olapServer2.tools.Res
import kotlin.concurrent.thread
import org.apache.commons.io.FileUtils

class ReplicationWorkspace private constructor(
        private val _currentNode: AtomicReference<ReplicationNodeProxy>,
        internal val olapWorkspace: OlapWorkspace
) : Closeable {
    /**
     * The companion init runs before the primary constructor stores the proxy, so the role is
     * fixed before the init block reads currentNode; with the default empty context the node is
     * always ReplicationNone with the default backup folder.
     */
    constructor(olapWorkspace: OlapWorkspace, context: ReplicationContext = ReplicationContext.emptyContext)
            : this(AtomicReference(init(olapWorkspace, context)), olapWorkspace)

    val currentNode: ReplicationNodeProxy get() = _currentNode.get()
    /**
     * Starts as Unavailable and keeps that value until switchStatus or compareAndSetStatus changes
     * it; the same AtomicReference object is handed to OlapLogger, so the logger always reads the
     * live status.
     */
    private val _status = AtomicReference(ReplicationStatus.Unavailable)
    val status: ReplicationStatus get() = _status.get()

    val backupRecordWorkspace: BackupRecordWorkspace

    /**
     * 以立方体名称为key，保存该立方体的备份空间
     */
    private val cubeBackupWorkspaces = HashMap<String, CubeBackupWorkspace>()

    /**
     * 获取指定立方体名称的备份空间
     */
    fun getOrCreateCubeBackupWorkspace(cubeName: String, backupPath: String = backupRecordWorkspace.backupPath) =
        synchronized(cubeBackupWorkspaces) {
            // The backupPath argument only matters the first time a cube name is seen; later calls
            // return the cached workspace even if they pass a different path, and the lock keeps
            // two threads from creating two workspaces for one name.
            cubeBackupWorkspaces.getOrPut(cubeName) {
                CubeBackupWorkspace.create(kd.bos.olapServer2.common.Paths.get(backupPath, cubeName).toString())
            }
        }

    /**
     * 增量备份
     *
     * @param cubeName     CubeId/CubeNumber
     * @param backupPath   备份目录
     * @param outputStream 输出流
     * @param date         大日期
     */
    fun packageBackupByRecord(cubeName: String, backupPath: String, outputStream: OutputStream, date: String, dataPartitions: Array<String> = emptyArray()) {
        //使用指定的备份目录获取该备份空间并执行备份
        getOrCreateCubeBackupWorkspace(cubeName, backupPath).use {
            // use closes the cube backup workspace once the record-based package is written to the
            // stream, or when it throws.
            CubePackagePBackupExecutor(it).packageBackupByRecord(outputStream, date, dataPartitions)
        }
    }

    /**
     * These three are assigned in the init block below; redoSeqLogger must exist before upgrade()
     * runs, because the upgrade reads it.
     */
    internal val redoSeqLogger: SeqRedoLogger
    internal val redoBloomFilterContainer: BloomFilterContainer
    internal val logger: OlapLogger

    init {
        // An empty configured backup path gives the redo logger no increment folder (null);
        // otherwise the increment path under it is created if missing.
        val backupPath = if (currentNode.conf._node.backupPath.length > 0) {
            RedoUtil.getOrCreateIncrementPath(currentNode.conf._node.backupPath)
        } else null

        // Keeps plain logs with the .redo suffix and compressed ones with .redoz, and passes
        // redoCompressNum (16) to the logger.
        redoSeqLogger = SeqRedoLogger(currentNode.conf._node.redoPath,
                backupPath,
                redoCompressNum,
                SeqRedoLogNameStrategy(".redo", ".redoz"),
                needZip = true)
        redoBloomFilterContainer = BloomFilterContainer(redoSeqLogger)

        // The context must point back here before the plugins are created from it, and the switch
        // threads later reach this object through context.workspace.
        currentNode.context.workspace = this
        olapWorkspace.plugins.getOrCreate(OlapReplicationMasterPlugin.olapReplicationPluginKey) { OlapReplicationMasterPlugin(it, currentNode.context) }
        olapWorkspace.plugins.getOrCreate(OlapDynamicCalcAndStoredPlugin.olapDynamicCalcAndStoredPluginKey) { OlapDynamicCalcAndStoredPlugin(it, currentNode.context) }

        // Migration and upgrade must finish before BackupRecordWorkspace.create, so it opens the
        // backup folder in its migrated form.
        upgrade()
        backupRecordWorkspace = BackupRecordWorkspace.create(currentNode.conf._node.backupPath)

        logger = OlapLogger(olapWorkspace, _status)
    }

    /**
     * Reads the proxy at call time, so during a role switch it still reports the old node until
     * the new one has started.
     */
    fun isMaster(): Boolean {
        return currentNode.value is ReplicationMaster
    }

    /**
     * Switch From Slave To Master
     * Or Master To Slave
     * Notice: context and engine is not modify
     */
    @Synchronized
    fun switchStatus(value: ReplicationStatus) {
        // Synchronized with compareAndSetStatus so the stored status and the registered access
        // strategy are always changed together.
        _status.set(value)
        updateAccessStrategies(value)
    }

    /**
     * Keeps the same conf and context and only replaces the node, so settings carry over across a
     * role switch.
     */
    fun ReplicationNodeProxy.switch(newNode: IReplicationNode) =
            ReplicationNodeProxy(this.conf, newNode, this.context)

    /**
     * 检测是否空闲，能够切换
     */
    fun canSwitch(): Boolean {
        return olapWorkspace.isFree()
    }

    /**
     * Remembers the strategy this class last added so the next status change can remove exactly
     * that one.
     */
    private var _statusStrategy: IAccessStrategy? = null

    /**
     * On the first call there is nothing to remove and the new strategy is only added; after that,
     * each call swaps the old strategy for one built from the new status.
     */
    private fun updateAccessStrategies(value: ReplicationStatus) {
        val currentStatusStrategy = _statusStrategy
        if (currentStatusStrategy != null) olapWorkspace.accessStrategies.remove(currentStatusStrategy)
        val newStatusStrategy = StatusAccessStrategy(value)
        _statusStrategy = newStatusStrategy
        olapWorkspace.accessStrategies.add(newStatusStrategy)
    }

    @Synchronized
    fun compareAndSetStatus(expect: ReplicationStatus, update: ReplicationStatus): Boolean {
        // Example: expect Slave while the status is Master gives false, and the access strategies
        // are left unchanged.
        val ret = _status.compareAndSet(expect, update)
        if (ret) this.updateAccessStrategies(update)
        return ret
    }


    /**
     * Checks the workspace-wide strategies first, then the cube's own strategies when a cube is
     * given; a null cube skips the cube-level check.
     */
    internal fun verify(cubeWorkspace: CubeWorkspace?, action: OlapActions) {
        olapWorkspace.accessStrategies.verify(action)
        cubeWorkspace?.accessStrategies?.verify(action)
    }

    /**
     * Walks every address on every network interface and returns true on the first one equal to
     * the configured VIP; the VIP string is resolved again for each address compared.
     */
    fun isVip(): Boolean {
        val vip = currentNode.conf._node.vip
        val e = NetworkInterface.getNetworkInterfaces()
        while (e.hasMoreElements()) {
            val item = e.nextElement() as NetworkInterface
            for (address in item.interfaceAddresses) {
                if (address.address == HttpTools.getInetAddressByString(vip)) {
                    if (status == ReplicationStatus.Slave) {
                        OlapLogger.info("VIP: {}, status：{}", address.address.hostAddress, status)
                    }
                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns silently while the OLAP workspace is busy; throws if the current node is not a
     * slave.
     */
    fun slaveToMaster() {
        val slave = currentNode.value
        if (slave is ReplicationSlave) {
            if (!olapWorkspace.isFree()) return
            // The thread is created unstarted so _switchThread already holds it before it runs,
            // and a close() call that arrives in between can still join it.
            val switchThread = thread(start = false, name = "SlaveToMasterThread") {
                _switchThread.set(Thread.currentThread())
                slave.close()
                olapWorkspace.unloadWorkspaces()
                // The new master is built only after the slave is closed and all workspaces are
                // unloaded, so the two nodes never run at the same time.
                val newMaster = ReplicationMaster(olapWorkspace.rootPath, currentNode.conf, currentNode.context)
                try {
                    newMaster.start()
                    // The proxy is replaced only after start succeeds; on failure the closed slave
                    // stays as the current node and the status becomes Unavailable.
                    _currentNode.set(currentNode.switch(newMaster))
                    OlapLogger.info("Status switch Slave->Master success")
                } catch (t: Throwable) {
                    val workspace = currentNode.context.workspace
                    workspace.logger.error(Res.replicationWorkspaceException_1, t)
                    newMaster.close()
                    workspace.switchStatus(ReplicationStatus.Unavailable)
                    OlapLogger.info("Status switch Slave->Master failed")
                }
            }
            _switchThread.set(switchThread)
            switchThread.start()
        } else throw NotSupportedException("not support slaveToMaster,currentNode server is ${this.status}")
    }

    /**
     * Same flow as slaveToMaster, but starting the slave is retried: each failed start sleeps one
     * second, and only the tenth failure closes the new slave and sets the status to Unavailable.
     */
    fun masterToSlave() {
        val master = _currentNode.get().value
        if (master is ReplicationMaster) {
            if (!olapWorkspace.isFree()) return
            val switchThread = thread(start = false, name = "MaterToSlaveThread") {
                _switchThread.set(Thread.currentThread())
                master.close()
                olapWorkspace.unloadWorkspaces()
                val newSlave = ReplicationSlave(olapWorkspace, currentNode.conf, currentNode.context)
                // Example: if start fails twice and then succeeds, the thread sleeps about two
                // seconds, logs two retry messages, and switches on the third attempt.
                for (i in 1..10) {
                    try {
                        newSlave.start()
                        _currentNode.set(currentNode.switch(newSlave))
                        OlapLogger.info("Status switch Master->Slave success")
                        break
                    } catch (ex: Exception) {
                        Thread.sleep(1000)
                        val workspace = currentNode.context.workspace
                        OlapLogger.info(Res.format(Res.replicationWorkspaceInfo_1, i))
                        if (i == 10) {
                            OlapLogger.info(Res.replicationWorkspaceInfo_2)
                            newSlave.close()
                            workspace.switchStatus(ReplicationStatus.Unavailable)
                            OlapLogger.info("Status switch Master->Slave failed")
                        }
                    }
                }
            }
            _switchThread.set(switchThread)
            switchThread.start()
        } else throw NotSupportedException("not support masterToSlave,currentNode server is ${this.status}")
    }

    companion object {
        /**
         * Passed to SeqRedoLogger as its compress count.
         */
        const val redoCompressNum = 16

        /**
         * Uses the default empty context, an empty confPath or a missing replication.xml to fall
         * back to ReplicationNone with rootPath/backup, creating that folder if needed. Otherwise
         * a blank backup path becomes that default folder, and the master and slave flags choose
         * the node.
         */
        private fun init(olapWorkspace: OlapWorkspace, context: ReplicationContext): ReplicationNodeProxy {
            val confFile = Paths.toFile(context.confPath, "replication.xml")
            val defaultBackupFolder = Paths.toFile(context.rootPath, "backup")
            return if (context !== ReplicationContext.emptyContext &&
                    context.confPath.length > 0 &&
                    confFile.exists()) {
                val conf = ReplicationConf.read(confFile, context.isAutoMasterNode, context.rootPath)

                if (conf._node.backupPath.isBlank()) {
                    conf._node.backupPath = defaultBackupFolder.absolutePath
                }
                if (!conf._node.backupPath.toFile().exists()) {
                    kd.bos.olapServer2.tools.FileTools.autoMakeDir(conf._node.backupPath)
                }

                if (conf._master.masterReplication && conf._slave.slaveReplication) {
                    // checkValid runs before the throw, so a config error it raises is reported
                    // before the both-roles error.
                    conf.checkValid()
                    throw Res.getRuntimeException(Res.replicationManagerException_2)
                } else if (conf._master.masterReplication) {
                    // The LSN check runs for a master only when enableWriteDisk is set, but always
                    // runs for a slave.
                    if (conf._master.enableWriteDisk)
                        WritedRedoFile.checkLSN(olapWorkspace.rootPath, conf._node.redoPath, conf._node.forceRecoveryLsn)
                    conf.checkValid()
                    context.md5fixed()
                    ReplicationNodeProxy(conf, ReplicationMaster(olapWorkspace.rootPath, conf, context), context)
                } else if (conf._slave.slaveReplication) {
                    WritedRedoFile.checkLSN(olapWorkspace.rootPath, conf._node.redoPath, conf._node.forceRecoveryLsn)
                    conf.checkValid()
                    context.md5fixed()
                    ReplicationNodeProxy(conf, ReplicationSlave(olapWorkspace, conf, context), context)
                } else ReplicationNodeProxy(conf, ReplicationNone(context), context)
            } else {
                if (!defaultBackupFolder.exists()) kd.bos.olapServer2.tools.FileTools.autoMakeDir(defaultBackupFolder.absolutePath)
                ReplicationNodeProxy(
                        ReplicationConf(ReplicationConf.NodeConfig(backupPath = defaultBackupFolder.absolutePath)),
                        ReplicationNone(context), context)
            }
        }

        /**
         * Don't use it at any where!!!
         */
        fun createNoneWorkspace(tmpDatabase: String): ReplicationWorkspace {
            // Built with the empty context, so the node is always ReplicationNone, and it is
            // started before the workspace is returned.
            val workspace = ReplicationWorkspace(OlapWorkspace(OlapMetadata.ReadFrom(tmpDatabase), tmpDatabase))
            workspace.currentNode.value.start()
            return workspace
        }
    }


    /**
     * Declared after the init block, so it is set only after init finishes; the init block must
     * not use it or _statusStrategy.
     */
    private val _switchThread = AtomicReference<Thread>()

    /**
     * Both paths must be non-blank. A missing source does nothing, and a target that resolves to
     * the same canonical path as the source is left alone. Any move failure becomes a
     * RuntimeException, and whatever stays in the source afterwards is deleted.
     */
    private fun moveFolder(sourceFolderPath: String, targetFolderPath: String) {
        require(sourceFolderPath.isNotBlank())
        require(targetFolderPath.isNotBlank())
        val sourceFolder = Paths.toFile(sourceFolderPath)
        val targetFolder = Paths.toFile(targetFolderPath)
        if (!sourceFolder.exists()) return
        if (!targetFolder.exists()) FileTools.autoMakeDir(targetFolderPath)
        if (sourceFolder.canonicalPath != targetFolder.canonicalPath) {
            println("The service is upgrading, move '$sourceFolderPath' to '$targetFolderPath'")
            try {
                FileTools.moveDir(sourceFolder, targetFolder, emptySet())
            } catch (t: Throwable) {
                throw RuntimeException("Upgrade failed, please contact administrator.", t)
            }
            if (sourceFolder.exists()) FileUtils.deleteDirectory(sourceFolder)
            println("The current service upgrade has been completed.")
        }
    }

    /**
     * Runs only for master or slave nodes, and only while the backup record version is not 4;
     * folder migration always comes before the record upgrade.
     */
    private fun upgrade() {
        if (currentNode.value is ReplicationNone) return
        if (BackupRecordUpgrade.tryGetVersion(currentNode.conf._node.backupPath) == 4) return
        migrateBackupFiles()
        BackupRecordUpgrade(currentNode.conf._node.backupPath, redoSeqLogger).tryUpgrade()
    }

    /**
     * Errors are printed and swallowed, so construction goes on and the record upgrade still runs
     * even after a failed migration.
     */
    private fun migrateBackupFiles() {
        println("The service is migrating backup data, please waiting...")
        @Suppress("SpellCheckingInspection")
        try {
            // 增量目录、全量目录都需要统一迁移到备份目录下
            val olapServerRootPath = Paths.toFile(currentNode.context.rootPath).absolutePath
            val defaultBackupPath = Paths.toFile(olapServerRootPath, "backup").absolutePath
            val defaultBackupDirPath = Paths.toFile(olapServerRootPath, "backupDir").absolutePath
            // A blank configured backup path counts as rootPath/backup; other values are made
            // absolute before they are compared.
            val previousWebBackupPath = OlapConfigItems.backupPathConfigItem.value.run { if (isBlank()) defaultBackupPath else Paths.toFile(this).absolutePath }
            val currentBackupPath = currentNode.conf._node.backupPath.toFile().absolutePath
            // Example: config blank and the node backup path equal to rootPath/backup gives equal
            // paths, so nothing is moved.
            if (previousWebBackupPath != currentBackupPath && previousWebBackupPath.toFile().exists()) {
                // 服务配置中的原备份目录迁移到当前目录
                moveFolder(previousWebBackupPath, currentBackupPath)
            }
            if (defaultBackupDirPath != currentBackupPath && defaultBackupDirPath.toFile().exists()) {
                // backupDir 目录直接迁移到当前目录下
                moveFolder(defaultBackupDirPath, currentBackupPath)
            }
            // 迁移根目录备份文件和文件夹
            moveRootBackupFiles(currentBackupPath)
            println("Successfully migrated backup data")
        } catch (e: Throwable) {
            println("Migrated backup data failed, error message: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Moves known backup files and folders from the server root into the current backup folder,
     * and never overwrites a target that already exists.
     */
    private fun moveRootBackupFiles(currentBackupPath: String) {
        @Suppress("SpellCheckingInspection")
        currentNode.context.rootPath.toFile().listFiles()?.forEach {
            // A file whose target already exists stays in the root.
            if (it.isFile && it.name in arrayOf("backupOld.record", "backup.record", "version.dat")) {
                val targetFile = Paths.toFile(currentBackupPath, it.name)
                if (!targetFile.exists()) FileUtils.moveFile(it, targetFile)
            }
            // If the target folder exists, its children are merged in one by one, and each child
            // whose name already exists in the target is left behind.
            if (it.isDirectory && it.name in arrayOf("increment", "total", "recoveryFiles")) {
                val targetFolder = Paths.toFile(currentBackupPath, it.name)
                if (!targetFolder.exists()) FileUtils.moveDirectory(it, targetFolder)
                else it.listFiles()?.forEach { childFile ->
                    val targetFile = Paths.joinToFile(currentBackupPath, it.name, childFile.name)
                    if (!targetFile.exists()) {
                        if (childFile.isDirectory) FileUtils.moveDirectory(childFile, targetFile)
                        else FileUtils.moveFile(childFile, targetFile)
                    }
                }
            }
            // Folders with these suffixes are moved only when no folder of the same name exists in
            // the backup folder.
            if (it.isDirectory && (it.name.endsWith("-total") || it.name.endsWith("-increment"))) {
                // 先判断文件名是否以 -total 或者 -increment 为后缀，和备份目录一致的格式，如 31102-total / 31102-increment
                val targetFolder = Paths.toFile(currentBackupPath, it.name)
                if (!targetFolder.exists()) FileUtils.moveDirectory(it, targetFolder)
            }
        }
    }

    /**
     * The redo logger stops first; the switch thread is joined before the node is closed, so a
     * role switch still running cannot start a node after close.
     */
    override fun close() {
        redoSeqLogger.close()
        _switchThread.get()?.join()
        _currentNode.get()?.close()
        this.switchStatus(ReplicationStatus.Unavailable)
        _switchThread.set(null)
        _currentNode.set(null)
    }
}
