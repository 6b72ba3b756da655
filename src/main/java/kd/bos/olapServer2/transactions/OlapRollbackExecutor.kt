/*
 * Finds write transactions that the redo log left uncommitted between the master's checkpoint and
 * current page, then rolls them back. The constructor opens a RedoRecordReader over that range.
 * The execute method first scans the records to build a map from cube id to uncommitted
 * transaction ids. It then creates one CubeTransactionContext per cube, with all of that cube's
 * ids in its rollback set, builds a WriteTransaction for each id on that shared context, and rolls
 * every one back. The scan closes the reader when it finishes.
 */
package kd.bos.olapServer2.transactions

import java.util.HashMap
import java.util.LinkedList

import kd.bos.olapServer2.replication.ITranStatusRecord
import kd.bos.olapServer2.replication.RedoRecordReader
import kd.bos.olapServer2.replication.SlaveLSNContext
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class OlapRollbackExecutor : IRollbackExecutor {
    private val olap: OlapWorkspace
    private val master: ReplicationMaster
    /**
     * Maps a cube id to the tids seen as Active and not yet seen as Committed or Aborted; a cube
     * whose list becomes empty is removed from the map.
     */
    private val unCommitedTidSet = HashMap<Int, LinkedList<Long>>()
    private val recordItr: RedoRecordReader

    constructor(olap: OlapWorkspace, master: ReplicationMaster) {
        this.olap = olap
        this.master = master
        recordItr = RedoRecordReader(master.replicationContext.workspace.redoSeqLogger,
                SlaveLSNContext(master.currentLSNContext.checkPoint, master.currentLSNContext.currentPage, -1))
    }

    /**
     * For example, the records Active(cube 5, tid 10), Active(5, 11) and Committed(5, 10) leave
     * {5: [11]}. Records that are not ITranStatusRecord are skipped.
     */
    private fun getUnCommitedTid() {
        recordItr.use {
            while (recordItr.next()) {
                val recordWithPage = recordItr.current
                val page = recordWithPage.startPage
                when (page.version) {
                    // A page version outside 0 to 3 stops the scan with a not-supported exception.
                    0, 1, 2, 3 -> {
                        // supported page versions
                    }
                    else -> throw Res.getNotSupportedException("replay error,not support new page version.")
                }
                val record = recordWithPage.record
                if (record is ITranStatusRecord) {
                    if (record.tranStatus === TransactionStatus.Active) {
                        // For an unseen cube, getOrDefault returns a fresh list, which is why the
                        // list is stored back into the map after the add.
                        val cubeTidSet = unCommitedTidSet.getOrDefault(record.cubeId, LinkedList())
                        cubeTidSet.add(record.tid)
                        unCommitedTidSet[record.cubeId] = cubeTidSet
                    } else if (record.tranStatus === TransactionStatus.Committed || record.tranStatus === TransactionStatus.Aborted) {
                        // A commit or abort whose tid had no Active record in the scanned range
                        // finds no list and is ignored.
                        val cubeTidSet = unCommitedTidSet[record.cubeId]
                        if (cubeTidSet != null) {
                            cubeTidSet.remove(record.tid)
                            unCommitedTidSet[record.cubeId] = cubeTidSet
                            if (cubeTidSet.isEmpty())
                                unCommitedTidSet.remove(record.cubeId)
                        }
                    }
                }
            }
        }
    }

    override fun execute() {
        getUnCommitedTid()
        val transactionSet = LinkedList<WriteTransaction>()
        unCommitedTidSet.forEach { (cubeId: Int, tids: MutableList<Long>) ->
            val cubeTransactionContext = CubeTransactionContext()
            for (tid in tids) {
                cubeTransactionContext.rollbackTIDSet.add(tid)
            }

            for (tid in tids) {
                transactionSet.add(WriteTransaction(tid, olap.getCubeWorkspaceByCubeId(cubeId), cubeTransactionContext, master, true))
            }
        }

        // Rollbacks start only after the transactions for every cube have been constructed.
        for (transaction in transactionSet) {
            transaction.rollback()
        }
    }
}
