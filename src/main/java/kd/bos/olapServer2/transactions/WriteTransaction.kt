/*
 * Runs one write transaction on a cube and keeps it in step with the replication log. The
 * constructor writes an Active status record, unless built for rollback, and raises the write
 * counters of both the cube and the master. commit and rollback each write a final status record,
 * flush it to the synchronous slaves, release the metadata read lock and lower both counters.
 * rollback also replays this cube's redo records since the last checkpoint through
 * TransactionRollbackExecutor. The transaction-ID map is cleared only while this transaction is
 * the cube's sole active writer.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable

import kd.bos.olapServer2.collections.filter
import kd.bos.olapServer2.collections.map
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.replication.LocalRedo
import kd.bos.olapServer2.replication.RedoMergedRecordCombineReader
import kd.bos.olapServer2.replication.RedoType
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.SlaveLSNContext
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.getCurrentTime

class WriteTransaction
internal constructor(
    /**
     * 事务版本
     */
    override val version: Long,
    /**
     * 立方上下文
     */
    private val cubeWorkspace: CubeWorkspace,
    /**
     * 立方事务上下文
     */
    private val cubeTransactionContext: CubeTransactionContext,
    /**
     * 复制主机
     */
    val master: ReplicationMaster,
    is4Rollback: Boolean = false
) : ITransaction {

    /**
     * 事务状态
     */
    private var _state: TransactionStatus = TransactionStatus.Active

    /**
     * 事务开始时刻
     */
    private val _startTime = System.nanoTime()

    /**
     * 元数据共享锁
     */
    private val _lock: Closeable = cubeWorkspace.metadataLock.readLock

    /**
     * 主机事务上下文
     */
    private val masterTransactionContext: MasterTransactionContext

    /**
     * 事务日志
     */
    val localRedo: LocalRedo

    // If any step here throws, the metadata read lock is closed before rethrowing, so a failed
    // constructor does not keep holding it.
    init {
        try {
            //生成本地日志，设置主机事务上下文
            localRedo = LocalRedo(master)
            // When is4Rollback is true, no Active status record is written.
            if (!is4Rollback) {
                localRedo.addTranStatusRecord(version, cubeWorkspace.cubeId, TransactionStatus.Active)
            }
            masterTransactionContext = master.transactionContext
            //增加立方和主机写事务的数量
            cubeTransactionContext.latch()
            // The cube counter is raised under the cube latch. tryClearTidMap takes the same latch
            // before it rereads the counter, so its check cannot race with this increment.
            cubeTransactionContext.activeWriteTranCount.incrementAndGet()
            cubeTransactionContext.unlatch()
            masterTransactionContext.activeWriteTranCount.incrementAndGet()
        } catch (ex: Throwable) {
            _lock.close()
            throw ex
        }
    }

    override val type: TransactionTypes
        get() = TransactionTypes.WriteTransaction

    override val cubeName: String
        get() = cubeWorkspace.metadata.name

    override val state: TransactionStatus
        get() = _state

    override val startTime: Long
        get() = _startTime

    /**
     * 清除事务映射表
     * *只在立方仅有当前一个活动写事务时清除事务映射表
     */
    private fun tryClearTidMap() {
        // A cheap check without the latch, for example when two writers are active. The count is
        // read again after tryLatch succeeds, because another writer may enter or leave in
        // between.
        if (cubeTransactionContext.activeWriteTranCount.get() != 1)
            return
        //外部禁止进入或退出
        if (cubeTransactionContext.tryLatch()) {
            //内部不允许进入或退出
            if (cubeTransactionContext.activeWriteTranCount.get() == 1) {
                // The rollback ID set and the workspace map are cleared together, and only when
                // this transaction is the cube's only active writer.
                cubeTransactionContext.rollbackTIDSet.clear()
                cubeWorkspace.clearTidMap()
            }
            cubeTransactionContext.unlatch()
        }
    }

    override fun commit() {
        // Any state other than Active throws, so a second commit, or a commit after rollback, is
        // rejected.
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)
        //清除事务ID的映射表
        tryClearTidMap()
        // The Committed record is written and flushed to the slaves before the lock is released
        // and the counters are lowered.
        localRedo.addTranStatusRecord(version, cubeWorkspace.cubeId, TransactionStatus.Committed)
        localRedo.flushSyncSlaves()
        _lock.close()
        _state = TransactionStatus.Committed
        //减少主机事务上下文和立方上下文的活动事务数量
        cubeTransactionContext.activeWriteTranCount.decrementAndGet()
        // The master counter falling to zero here, say from 1 to 0, triggers tryCheckPoint.
        if (masterTransactionContext.activeWriteTranCount.decrementAndGet() == 0) {
            masterTransactionContext.tryCheckPoint()
        }
    }

    override fun rollback() {
        if (_state != TransactionStatus.Active) {
            throw Res.getRuntimeException(Res.transactionManagerException_2)
        }
        try {
            // The state becomes Aborted first, so a later commit or rollback throws even if the
            // undo below fails.
            _state = TransactionStatus.Aborted
            // If the log holds no operation records, there is nothing to undo. The finally block
            // still releases the lock and lowers the counters.
            if (localRedo.opRecordCount == 0) {
                tryClearTidMap()
                return
            }
            localRedo.flushSyncSlaves()
            //加入到回滚事务ID集合
            cubeTransactionContext.rollbackTIDSet.add(version)
            //查询需要回滚的记录
            val redoSeqLoggers = master.replicationContext.workspace.redoSeqLogger
            // The reader covers the redo log from the master's checkpoint LSN up to its current
            // LSN, limited to this cube's records.
            RedoMergedRecordCombineReader(
                redoSeqLoggers,
                SlaveLSNContext(
                    nextReadPage = masterTransactionContext.checkPointLsn,
                    nextWritePage = masterTransactionContext.currentLsn,
                    checkPoint = -1
                ),
                cubeId = cubeWorkspace.cubeId,
                isRedoReader = false
            ).use { reader ->
                //保留本事务的记录以及插入、更新记录
                val filtered = reader.filter {
                    val red = it.record
                    // A record is dropped only if it belongs to another transaction and is neither
                    // INSERT nor UPDATE. For example, another transaction's INSERT is kept, while
                    // its non-INSERT, non-UPDATE record is dropped.
                    if (red.tid != version && red.redoType != RedoType.INSERT && red.redoType != RedoType.UPDATE) return@filter false
                    true
                }
                val undoIterator = filtered.map { it.record }
                val transactionRollbackExecutor =
                    TransactionRollbackExecutor(
                        cubeWorkspace, this, undoIterator, cubeTransactionContext.rollbackTIDSet, masterTransactionContext
                    )
                //开始回滚
                transactionRollbackExecutor.execute()
            }
            // The Aborted record is written only after the executor has finished without an
            // exception.
            localRedo.addTranStatusRecord(this.version, cubeWorkspace.cubeId, TransactionStatus.Aborted)
            localRedo.flushSyncSlaves()
            //清除事务ID 映射表
            tryClearTidMap()
        } catch (ex: Throwable) {
            // A failed rollback is reported as an Error health report. Its privilege mask combines
            // the write, compute and metadata-write codes with a bitwise or.
            cubeWorkspace.healthReports.commit(
                HealthReport(
                    "rollback-" + getCurrentTime(),
                    cubeName,
                    "rollback error: " + ex.message,
                    HealthReportLevel.Error,
                    PrivilegeType.Write.code or PrivilegeType.Compute.code or PrivilegeType.MetadataWrite.code
                )
            )
            throw ex
        } finally {
            _lock.close()
            //减少主机事务上下文和立方上下文的活动事务数量
            cubeTransactionContext.activeWriteTranCount.decrementAndGet()
            // This runs on success, on the early return and on failure alike, so the counters
            // always drop once per rollback call.
            if (masterTransactionContext.activeWriteTranCount.decrementAndGet() == 0) {
                masterTransactionContext.tryCheckPoint()
            }
        }
    }
}
