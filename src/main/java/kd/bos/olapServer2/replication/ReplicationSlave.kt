/*
 * Runs the slave side of replication over one shared SlaveLSNContext. That context is loaded from
 * the control file on construction and saved back to it on close. start() first pulls recovery
 * files over HTTP from nextReadPage. When the master config enables disk writes it then builds an
 * archiver and an index builder, starts the receiver, and starts a ReplayCoordinator only if the
 * receiver is alive. A total backup stops replay and always restarts it afterwards. The receiver
 * is lazy, so redoArchiver and redoIndexBuilder must be assigned before it is first touched.
 */
package kd.bos.olapServer2.replication

import java.io.File
import java.net.HttpURLConnection
import java.time.Instant

import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.HttpTools
import kd.bos.olapServer2.tools.RecoveryFilesParser
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.getCurrentTime

class ReplicationSlave(
    private val olapWorkspace: OlapWorkspace,
    private val conf: ReplicationConf,
    val replicationContext: ReplicationContext
) : IReplicationSlave {


    companion object {
        /**
         * Streams recovery files beginning at startLsn from host:webPort into the redo path, using
         * the proxy token for access.
         */
        fun remoteGetRecoveryFiles(
            replicationContext: ReplicationContext,
            conf: ReplicationConf,
            startLsn: Long
        ) {
            // With no token the request cannot be made, so the error names the password reset
            // script.
            if (replicationContext.proxyToken.isBlank()) {
                throw Res.getRuntimeException(Res.replicationSlaveException_2,
                    getSetPasswordScriptPath())
            }

            try {
                val standardIpAddress= HttpTools.getStandardIpAddress(conf._slave.host)
                val socketAddress = standardIpAddress + ':' + replicationContext.webPort
                HttpTools.remoteGetRecoveryFiles(socketAddress, startLsn, replicationContext.proxyToken) { connection: HttpURLConnection ->
                    val recoveryFilePath = RecoveryFiles.getOrCreatePath(conf._node.redoPath, true)
                    RecoveryFilesParser(connection.inputStream, recoveryFilePath).parseAndSave()
                }
            } catch (ex: Exception) {
                // A message carrying this tag is rethrown as a resource-text RuntimeException
                // without logging; any other failure is logged and rethrown unchanged.
                val ERROR_MSG_TAG = "#HttpCommandExecutor200"
                val ERROR_MSG = Res.replicationSlaveException_3
                val message: String? = ex.message
                if (message != null && message.contains(ERROR_MSG_TAG)) {
                    throw RuntimeException(ERROR_MSG, ex)
                }

                val logger = replicationContext.workspace.logger
                // Builds the log operation name from the logger status, which must be a
                // ReplicationStatus, as in "Slave-ReplicationError-" followed by the current time.
                val operate = (logger.status.get() as ReplicationStatus).name +
                       "-ReplicationError-"+ getCurrentTime()
                val msg = "remoteGetRecoveryFiles error."
                logger.error(operate, msg, ex)
                throw ex
            }
        }

        /**
         * With root "/opt/olap" on a non-Windows host this gives "/opt/olap/bin/resetAdminPW.sh";
         * a null root yields "/bin/resetAdminPW.sh".
         */
        private fun getSetPasswordScriptPath(): String {
            val separator = File.separator
            return (FileTools.getServerRootFolderPath() ?: "") + separator + "bin" + separator + (if (FileTools.isWin()) "resetAdminPW.bat" else "resetAdminPW.sh")
        }
    }

    private val controlConfig: ControlConfig = OlapControlFile.readControlConfig(this.olapWorkspace.rootPath).controlConfig
    /**
     * Start, end and checkpoint LSNs map to the read page, write page and checkpoint that close()
     * writes back.
     */
    private val slaveContext: SlaveLSNContext = SlaveLSNContext(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN, controlConfig.checkPointLSN)
    /**
     * Null unless statistics are enabled; getDisplayInfo then reports a null timeStat.
     */
    private val delayTimeStat: TimeStatQueue? = if (conf._node.enableStat) TimeStatQueue() else null
    private var redoArchiver: RedoArchiver? = null
    private var redoIndexBuilder: RedoIndexBuilder? = null
    /**
     * The receiver is built on first use, in start(), after redoArchiver and redoIndexBuilder
     * are set.
     */
    private val receiver: RedoReceiver by lazy { RedoReceiver(this.redoArchiver, this.redoIndexBuilder, this.conf, this.slaveContext, this.replicationContext, this.delayTimeStat) }
    val current: ReplicationWorkspace
        get() {
            return this.replicationContext.workspace
        }

    private var coordinator: ReplayCoordinator? = null
    val status: ReplicationStatus
        get() {
            return this.replicationContext.workspace.status
        }
    /**
     * Reports the read position only while no replay runs; during replay it returns -1.
     */
    override val currentLSN: Long
        get() {
            return if (this.coordinator == null) slaveContext.nextReadPage else -1L
        }

    /**
     * While replay runs the state always counts as changed; otherwise it is changed only if the
     * read page moved from preLSN.
     */
    override fun isDirty(preLSN: Long): Boolean {
        if (this.coordinator == null) {
            return preLSN != this.slaveContext.nextReadPage
        } else {
            return true
        }
    }

    override fun totalBackup() {
        // Replay is halted so the backup sees a fixed read page; the finally block restarts it
        // even when the backup throws, including when no replay ran before.
        this.stopReplay()
        try {
            OlapBackup(this.current, this.slaveContext).lockTotalBackup(this.olapWorkspace, this.slaveContext.nextReadPage)
        } finally {
            this.startReplay()
        }
    }

    /**
     * Lets the redo index catch up with the redo received so far. After a backup the builder is
     * also woken here.
     */
    fun compactIndex() {
        this.redoIndexBuilder?.wakeup()
    }

    private fun startReplay() {
        // Each call builds a fresh coordinator and replaces the field without closing the old one,
        // so stopReplay should come first.
        this.coordinator = ReplayCoordinator(
            this.current,
            this.slaveContext,
            this.conf._node.redoPath,
            this.conf._node.backupPath,
            this.replicationContext.workspace.logger, ReplayContext(
                this.delayTimeStat,
                isSlaveRedoReplay = true
            )
        )
        this.coordinator?.start()
    }

    private fun stopReplay() {
        this.coordinator?.close()
        // Logs the coordinator class name before the field is cleared; it is null when no replay
        // was running.
        OlapLogger.info(Res.format(
            Res.redoSenderInfo_12,
            this.coordinator?.javaClass?.simpleName
        ))
        this.coordinator = null
    }


    override fun start() {
        // Runs outside the try, so a failed download throws without calling close().
        remoteGetRecoveryFiles(this.replicationContext, this.conf, this.slaveContext.nextReadPage)

        try {
            // When disk writes are off both stay null, and the receiver, archiver and index calls
            // skip them.
            if (this.conf._master.enableWriteDisk) {
                this.redoArchiver = RedoArchiver(this.slaveContext, this.replicationContext, this.conf._node.redoPath, this.conf._node.backupPath)
                this.redoIndexBuilder = RedoIndexBuilder(this.slaveContext, this.replicationContext)
            }

            this.receiver.start()
        } catch (ex: Exception) {
            // Releases whatever was started before the failure, then rethrows.
            this.close()
            throw ex
        }

        // A dead receiver leaves replay stopped; the failure is only logged.
        if (!this.receiver.isAlive()) {
            OlapLogger.info("receiver not alive")
        } else {
            this.startReplay()
        }
    }

    fun deleteOutDateRedoFiles(): Instant? {
        // Returns null when no archiver exists.
        return this.redoArchiver?.deleteOutDateRedoFiles()
    }

    override fun close() {
        // Replay stops before the receiver, archiver and index builder close, and the positions
        // are saved last so the next construction resumes from them.
        this.stopReplay()
        this.receiver.close()
        this.redoArchiver?.close()
        this.redoIndexBuilder?.close()
        OlapLogger.info(Res.format(Res.redoSenderInfo_12, this.receiver.javaClass.simpleName))
        val control =
            OlapControlFile(ControlConfig(this.slaveContext.nextReadPage, this.slaveContext.nextWritePage, this.slaveContext.checkPoint), ControlHead())
        control.save(this.olapWorkspace.rootPath)
    }

    override fun getDisplayInfo(): HashMap<String, Any> {
        // Both positions are shown as the page before the next write or read page, as computed by
        // LSNUtil.prePageLSN.
        val _recvedLSN = LSNUtil.prePageLSN(this.slaveContext.nextWritePage)
        val _replyPage = LSNUtil.prePageLSN(this.slaveContext.nextReadPage)
        val timeStat = this.delayTimeStat?.getTimeStat()
        // The linked map keeps insertion order; each value pairs a resource label with its value.
        return linkedMapOf<String, Any>("recvedLsn" to Pair(Res.replicationSlave_1, _recvedLSN), "replyPage" to Pair(
            Res.replicationSlave_2, _replyPage), "checkPoint" to Pair(Res.replicationSlave_5, this.slaveContext.checkPoint), "timeStat" to Pair(
            Res.replicationSlave_3, timeStat), "slaveHost" to Pair(Res.replicationSlave_4, this.conf._slave.host))
    }
}
