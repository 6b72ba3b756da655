/*
 * Tracks active write transactions for the replication master and moves its checkpoint when none
 * are running. It also exposes LSN values and redo and backup paths taken from the master.
 */
package kd.bos.olapServer2.transactions

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.ReplicationMaster

class MasterTransactionContext(private val master: ReplicationMaster) {
    val activeWriteTranCount = AtomicInteger(0) //活跃的未提交事务

    /**
     * The counter is incremented as a claim: the checkpoint is set only if the count rose from 0
     * to 1 and the current page still equals the snapshot; the count is decremented in every case,
     * for example 0 to 1, checkpoint set, back to 0.
     */
    fun tryCheckPoint() {
        val currentLSN = master.currentLSNContext.currentPage
        if (master.currentLSNContext.checkPoint == currentLSN)
            return

        if (activeWriteTranCount.incrementAndGet() == 1) {
            if (master.currentLSNContext.currentPage == currentLSN) {
                master.currentLSNContext.checkPoint = currentLSN
            }
        }
        activeWriteTranCount.decrementAndGet()
    }

    val currentLsn: Long
        get() = LSNUtil.nextPageLSN(master.currentLSNContext.flushLSN)

    val checkPointLsn: Long
        get() = master.currentLSNContext.checkPoint

    val redoPath: String
        get() = master.conf._node.redoPath

    val backupPath: String
        get() = master.conf._node.backupPath
}
