/*
 * Replays redo records from a coroutine channel onto one cube of an OlapWorkspace. DDL records are
 * applied to the workspace and advance the transaction version. DML records go through one shared
 * writer and input row, opened lazily on the first DML after a transaction boundary. A Committed
 * or Aborted status record forces pending writes, closes the writer, switches the cube's
 * metadataLock beings from alwaysActive back to active, and advances the version. The finally
 * block repeats the flush and close when the channel ends or the loop throws, so an open writer is
 * also released then.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.transactions.TransactionStatus
import kotlinx.coroutines.channels.Channel

class RedoReplayer(private val cubeId: Int, private val olap: OlapWorkspace,
                   private val recordChannel: Channel<IRedoRecord>, private val context: ReplayContext) {
    companion object {
        // Replayed rows raise no writer-creating event, so a master writes no redo for them.
        private val replacerWriterOption = InputRowWriterOption(enableLock = true, enableCreatingEvent = false,
                enableObserver = true, enableLoadOriginalValues = false, writeToBase = true)
    }
    suspend fun executeJob() {
        var lastRow: InputRow? = null
        var lastWriter: IInputRowWriter? = null
        var needFlush = false
        var writerIsClosed = false
        var lockedWorkspace: CubeWorkspace? = null
        try {
            // Iteration ends only when the channel is closed; an exception or coroutine
            // cancellation leaves the loop through the finally block.
            for(record in recordChannel) {
                // The workspace is looked up again for every record rather than cached.
                val cubeWorkspace = olap.getCubeWorkspaceByCubeId(cubeId)
                when(record) {
                    is IDDLRecord -> {
                        record.replayDDL(olap)
                        cubeWorkspace.transactionManager.updateVersion(record.tid)
                    }
                    is IDMLRecord -> {
                        // The writer and row are reused across all DML records of a transaction.
                        // After a close, lastWriter is null while lastRow is not, so the next DML
                        // allocates both anew.
                        if(lastRow == null || lastWriter == null) {
                            lastRow = InputRow(cubeWorkspace.metadata)
                            lastWriter = cubeWorkspace.createWriter(option = replacerWriterOption)
                            // The lock is held alwaysActive for as long as this writer stays open;
                            // closing the writer sets it back to active.
                            cubeWorkspace.metadataLock.beings.alwaysActive()
                            // Remembered so the finally block can release the lock on the
                            // workspace the writer was created for.
                            lockedWorkspace = cubeWorkspace
                            writerIsClosed = false
                        }
                        record.replayDML(cubeWorkspace, lastWriter, lastRow,
                                isSkip = false, isAddOrUpdate = context.isAddOrUpdate)
                        // Marks unforced writes so a status record or the finally block forces
                        // them before closing.
                        needFlush = true
                    }
                    is ITranStatusRecord -> {
                        when(record.tranStatus) {
                            // 事务结束（提交或回滚）时刷新并关闭写入器，再更新版本号
                            TransactionStatus.Committed, TransactionStatus.Aborted -> {
                                if(needFlush && lastWriter != null) {
                                    lastWriter.force()
                                    needFlush = false
                                }
                                if(!writerIsClosed && lastWriter != null) {
                                    lastWriter.close()
                                    lastWriter = null
                                    writerIsClosed = true
                                    cubeWorkspace.metadataLock.beings.active()
                                }
                                // The version advances even for a transaction with no DML, where
                                // no writer was opened.
                                cubeWorkspace.transactionManager.updateVersion(record.tid)
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
        finally {
            if(needFlush) {
                lastWriter?.force()
            }
            // writerIsClosed starts false, so the null check also covers the case where no writer
            // was ever created.
            if(!writerIsClosed && lastWriter != null) {
                lastWriter.close()
                // Uses lockedWorkspace because cubeWorkspace is scoped to the loop body.
                lockedWorkspace?.metadataLock?.beings?.active()
            }
        }
    }
}
