/*
 * Runs the master side of redo replication for a workspace. Construction reads the control file
 * under rootPath and seeds the LSN context from its recovery-end and checkpoint LSNs. start
 * replays redo, replays transactions and rolls back when needed, then switches to Master status.
 * Merged buffers go through RedoBuffer, whose per-page callback sends the page to slaves, writes
 * it to disk and advances the write position. syncSlaves blocks until slaves acknowledge, and
 * close must run last because it saves the next control file.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.time.Instant
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

import kd.bos.olapServer2.replication.LSNUtil.isFileLSN
import kd.bos.olapServer2.replication.LSNUtil.nextPageLSN
import kd.bos.olapServer2.replication.LSNUtil.prePageLSN
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.MasterTransactionContext
import kd.bos.olapServer2.transactions.OlapRollbackExecutor
import kd.bos.olapServer2.transactions.TidReplayer

class ReplicationMaster(val rootPath: String, val conf: ReplicationConf, val replicationContext: ReplicationContext)
    : IReplicationMaster {
    private val logger by lazy { replicationContext.workspace.logger }
    //内部事务管理器
    internal val transactionContext: MasterTransactionContext = MasterTransactionContext(this)


    val status: ReplicationStatus get() = replicationContext.workspace.status

    private val controlConfig = OlapControlFile.readControlConfig(rootPath).controlConfig
    private val masterLSNContext: MasterLSNContext = MasterLSNContext(controlConfig.recoveryEndLSN, controlConfig.checkPointLSN)

    val currentLSNContext: MasterLSNContext get() = masterLSNContext

    /**
     * Timing statistics exist only when enableStat is set; they are shared with RedoSender and
     * read back in getDisplayInfo.
     */
    private val ackTimeStat = if (conf._node.enableStat) TimeStatQueue() else null

    //接收slave lsn
    private val redoSender = if (conf._master.bindPort in 1..65535) RedoSender(conf, masterLSNContext, replicationContext, ackTimeStat) else null

    //归档备份
    private var redoArchiver: RedoArchiver? = null

    //索引创建
    private var redoIndexBuilder: RedoIndexBuilder? = null

    //是否写入磁盘
    private var file: WritedRedoFile? = null

    /**
     * Runs once per finished page. With no valid bind port there is no sender, so lastACKLSN
     * becomes Long.MAX_VALUE and syncSlaves never waits. file is assigned in start, so pages must
     * not be produced before start when disk writing is enabled.
     */
    private val redoBuffer = RedoBuffer(masterLSNContext) {
        if (redoSender == null) {
            masterLSNContext.lastACKLSN = Long.MAX_VALUE
        } else {
            redoSender.sync(it)
        }
        if (conf._master.enableWriteDisk) {
            file!!.writePage(it)
            // nextWritePage always points one page past the last written page; getDisplayInfo
            // steps back with prePageLSN to report the written one.
            masterLSNContext.nextWritePage = nextPageLSN(masterLSNContext.nextWritePage)
            // Only when the next page begins a new file are the archiver and index builder woken
            // and the new file's LSN recorded.
            if (isFileLSN(masterLSNContext.nextWritePage)) {
                redoArchiver?.wakeup()
                redoIndexBuilder?.wakeup()
                replicationContext.workspace.redoSeqLogger.updateRedoFileLsn(masterLSNContext.nextWritePage)
            }
        }
    }

    override val currentLSN: Long get() = masterLSNContext.currentPage
    /**
     * Any active write transaction counts as dirty even when the current page still equals preLSN.
     */
    override fun isDirty(preLSN: Long): Boolean {
        return transactionContext.activeWriteTranCount.get() != 0 || masterLSNContext.currentPage != preLSN
    }

    override fun forceMerge(buffer: ByteBuffer): Long {
        return redoBuffer.forceMerge(buffer)
    }

    /**
     * forceSync pushes everything up to syncPoint before waiting, otherwise the ACK could never
     * reach it.
     */
    override fun syncSlaves(syncPoint: Long) {
        //同步slave
        redoBuffer.forceSync(syncPoint)
        var count = 0
        val maxCount = 1000
        // Polls every 10 ms and never gives up. Every 1000 polls (about 10 s) it logs once.
        while (masterLSNContext.lastACKLSN < syncPoint) {
            Thread.sleep(10)
            if (++count > maxCount) {
                OlapLogger.info("slave ACK returned timeout,masterLSNContext.lastACKLSN=${masterLSNContext.lastACKLSN}, syncPoint= $syncPoint")
                count = 0
            }
        }
    }

    /**
     * The archiver and index builder are created before replay so the page callback can wake them.
     */
    override fun start() {
        try {
            if (conf._master.enableWriteDisk) {
                redoArchiver = RedoArchiver(masterLSNContext, replicationContext, conf._node.redoPath, conf._node.backupPath)
                redoIndexBuilder = RedoIndexBuilder(masterLSNContext, replicationContext)
            }

            file = if (conf._master.enableWriteDisk) WritedRedoFile(conf._node.redoPath, masterLSNContext) else null
            if (controlConfig.checkPointLSN == -1L) {
                println("controlConfig.checkPointLSN -1")
            }
            // The LSN returned by redo replay becomes the new checkpoint.
            masterLSNContext.checkPoint = OlapRecovery.replayRedo(replicationContext.workspace, controlConfig, conf._node.redoPath, conf._node.backupPath, true)

            val startLsn = masterLSNContext.checkPoint
            val endLsn = masterLSNContext.currentPage
            // Transaction replay and rollback run only for a real gap, e.g. checkpoint 0 and
            // current page 8192 replays [0, 8192); a negative checkpoint or disk writing off skips
            // both.
            if (0 <= startLsn && startLsn < endLsn && conf._master.enableWriteDisk) {
                val tidReplayLSN = SlaveLSNContext(startLsn, endLsn, -1)
                TidReplayer(replicationContext.workspace, tidReplayLSN).replay()
                OlapRollbackExecutor(replicationContext.workspace.olapWorkspace, this).execute()
            }
            replicationContext.workspace.switchStatus(ReplicationStatus.Master)
        } catch (e: Exception) {
            logger.error("ReplicationMaster start failed.", e)
            replicationContext.workspace.switchStatus(ReplicationStatus.Unavailable)
            close()
            throw e;
        }
        // The sender starts only after start has succeeded, so slaves never see a half-recovered
        // master.
        redoSender?.start()
    }

    /**
     * Acts only when no total backup record exists. With cubes it takes a timed locked total
     * backup; with none it writes a zero-sized record for a fresh total directory. Errors are
     * logged and swallowed.
     */
    internal fun initLockTotalBackup() {
        try {
            val backupRecordWorkspace = replicationContext.workspace.backupRecordWorkspace
            val lastTotalBackup = backupRecordWorkspace.getLastTotalBackupWithZero()
            if (lastTotalBackup == null) {
                if (replicationContext.workspace.olapWorkspace.metadata.cubes.count > 0) {
                    val tipMsg = "server is executing initLockTotalBackup,please waiting..."
                    println(tipMsg)
                    OlapLogger.info(tipMsg)
                    val start = System.currentTimeMillis()
                    OlapBackupCommandExecutor.lockTotalBackup(replicationContext.workspace, ReplicationStatus.Master)
                    val spendTime = System.currentTimeMillis() - start
                    val successMsg = "server initLockTotalBackup success,spend $spendTime ms"
                    println(successMsg)
                    OlapLogger.info(successMsg)
                } else {
                    val totalDir = backupRecordWorkspace.getBackupDir(BackupType.Total)
                    backupRecordWorkspace.writeBackupRecord(totalDir.name, 0, 0)
                    OlapLogger.info("initLockTotalBackup write zeroTotal:{}.", totalDir.name)
                }
            }
        } catch (t: Throwable) {
            logger.error("initLockTotalBackup error:${t.message ?: ""}", t)
        }
    }

    fun lockTotalBackup() {
        val olapBackup = OlapBackup(replicationContext.workspace, masterLSNContext)
        // The backup starts at the page after the last flushed one.
        olapBackup.lockTotalBackup(replicationContext.workspace.olapWorkspace, nextPageLSN(masterLSNContext.flushLSN))
    }

    override fun totalBackup() {
        val olapBackup = OlapBackup(replicationContext.workspace, masterLSNContext)
        olapBackup.totalBackup(nextPageLSN(masterLSNContext.flushLSN))
    }

    /**
     * Returns null when there is no archiver, that is, when disk writing is off or start has not
     * run.
     */
    fun deleteOutDateRedoFiles(): Instant? {
        return redoArchiver?.deleteOutDateRedoFiles()
    }

    /**
     * Shuts down the buffer first so no more pages are produced, then the sender, file and
     * helpers. The control file is saved only if the current page equals the page after flushLSN;
     * it then holds the current page for all three LSNs.
     */
    override fun close() {
        redoBuffer.close()
        redoSender?.close()
        this.file?.close()
        redoArchiver?.close()
        redoIndexBuilder?.close()
        val currentPageLsn = masterLSNContext.currentPage
        val flushLsn = nextPageLSN(masterLSNContext.flushLSN)
        require(currentPageLsn == flushLsn) { "error,currentPageLsn[" + currentPageLsn + "] must equal flushLSN[" + flushLsn + ']' }
        OlapControlFile(ControlConfig(currentPageLsn, currentPageLsn, currentPageLsn), ControlHead()).save(rootPath)
    }

    override fun getDisplayInfo(): HashMap<String, Any> {
        val editPage = masterLSNContext.currentPage
        val writedLsn = prePageLSN(masterLSNContext.nextWritePage)
        val lastAck = masterLSNContext.lastACKLSN
        // Long.MAX_VALUE means acknowledgement is not tracked (no sender), so it is shown as -1.
        val lackedLsn = if (lastAck == Long.MAX_VALUE) -1L else lastAck
        val timeStat = ackTimeStat?.getTimeStat()

        // Each entry pairs a resource label with its value; LinkedHashMap keeps the display order.
        val data = LinkedHashMap<String, Any>()
        data["editPage"] = Res.replicationMaster_1 to editPage
        data["writedLsn"] = Res.replicationMaster_2 to writedLsn
        data["checkPoint"] = Res.replicationMaster_7 to masterLSNContext.checkPoint
        data["ackedLsn"] = Res.replicationMaster_3 to lackedLsn
        data["slaveNum"] = Res.replicationMaster_4 to (redoSender?.getReadySlaves() ?: ArrayList<String>())
        data["timeStat"] = Res.replicationMaster_5 to timeStat
        data["slaveHost"] = Res.replicationMaster_6 to conf._slave.host
        return data
    }

    /**
     * Returns null when no bind port was configured.
     */
    fun getReadySlaves(): ArrayList<String>? {
        return redoSender?.getReadySlaves(false)
    }
}
