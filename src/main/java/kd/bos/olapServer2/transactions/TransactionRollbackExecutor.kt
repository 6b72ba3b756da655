/*
 * Rolls back one write transaction by reading undo records from the iterator and writing old
 * values back through a cube writer, forcing the writer once at the end. A record is used only if
 * it belongs to this transaction or touches a row already pending. If its undo target transaction
 * is also being rolled back, its values are gathered into a pending row and not written. All
 * rollback-set checks run under that set's read lock.
 */
package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.replication.IDMLRecord
import kd.bos.olapServer2.replication.IRedoRecord
import kd.bos.olapServer2.replication.ITranStatusRecord
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.RowIndexUtil

internal class TransactionRollbackExecutor(private val cubeWorkspace: CubeWorkspace
                                           , private val transaction: WriteTransaction
                                           , private val undoIterator: IReferenceIterator<out IRedoRecord>
                                           , private val rollbackTIDSet: RollbackTIDSet
                                           , private val context : MasterTransactionContext) : IRollbackExecutor {



    /**
     * Set once a status record with Active status is read; from then on the scan stops as soon as
     * no row is pending.
     */
    private var preTranActive = false;
     /**
      * Rows whose undo values are still being gathered, keyed by the combined index from
      * RowIndexUtil.getRowIndex.
      */
     private var toDealRow = HashMap<Long, InputRow>();

    override fun execute() {
        val record = undoIterator
        // Scratch row reused for each record that is written directly without gathered values.
        val row = InputRow(cubeWorkspace.metadata)
        cubeWorkspace.createWriter(transaction = transaction).use {writer: IInputRowWriter ->
            while (record.next() && (!preTranActive || !toDealRow.isEmpty())) {
                val redo: IRedoRecord = record.current
                if(redo is ITranStatusRecord){
                    if(redo.tranStatus == TransactionStatus.Active)  {
                        preTranActive = true;
                    }
                }
                else {
                    require(redo is IDMLRecord)
                    val partitionId = (redo).partitionId;
                    val rowIdx = (redo).rowIndex;
                    val globalRowIndex = RowIndexUtil.getRowIndex(partitionId, rowIdx);


                    // Records of other transactions are skipped unless a record already read left
                    // their row pending.
                    if(redo.tid == transaction.version || toDealRow.containsKey(globalRowIndex))  {
                        if(writer.isRowNeedRollback(partitionId, rowIdx,transaction.version)) {
                            val stamp = rollbackTIDSet.readLock()
                            try {
                                val tid = redo.undoTid
                                // Example: rolling back version 7, a record for row r with undoTid
                                // 5, where 5 is also being rolled back, is gathered. A later
                                // record for r with undoTid 3, not in the set, writes the gathered
                                // values with tid 3 and clears r.
                                if(rollbackTIDSet.contain(tid)) {
                                    // the undo transaction is itself being rolled back: keep collecting values for this row
                                    val rowIndexKey = RowIndexUtil.getRowIndex(partitionId, rowIdx);
                                    val r = toDealRow.get(rowIndexKey)
                                    if(r!=null)  {
                                        redo.getUndoValues(r);
                                    }
                                    else{
                                        val newRow = InputRow(cubeWorkspace.metadata)
                                        redo.getUndoValues(newRow);
                                        toDealRow.put(rowIndexKey, newRow);
                                    }
                                }
                                else
                                {
                                    val globalIdx = RowIndexUtil.getRowIndex(partitionId, rowIdx);
                                    val r = toDealRow.get(globalIdx)
                                    val realRow = r ?: row;
                                    redo.getUndoValues(realRow);
                                    writer.rollback(partitionId, rowIdx, tid, realRow.values)
                                    toDealRow.remove(globalIdx)
                                }
                            } finally {
                                rollbackTIDSet.unLockRead(stamp)
                            }

                        } else{

                            // The writer reports nothing to roll back here, so any values gathered
                            // for this row are dropped.
                            if(toDealRow.containsKey(globalRowIndex)) {
                                toDealRow.remove(globalRowIndex)
                            }

                        }
                    }

                }
            }
            // Pending rows left when the records run out have no record to restore them;
            // require(false) throws IllegalArgumentException listing their keys and the checkpoint
            // and current LSNs.
            if(!toDealRow.isEmpty()) {
                require(false) {
                    """keys :${
                        toDealRow.keys.joinToString(", ", "[", "]")
                    }
                    |checkpointLSN: ${context.checkPointLsn}
                    |currentLSN: ${context.currentLsn}
                """.trimMargin()
                }
            }
            writer.force()
        }
    }
}
