/*
 * Implements a metadata transaction that holds the cube's metadata write lock and registers as an
 * active write transaction in the replication master's context. It waits for the lock for up to
 * the configured number of seconds. Commit and rollback release the lock, set the final state,
 * decrement the counter, and try a checkpoint when the counter reaches zero. Every successfully
 * constructed instance owes exactly one decrement.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

class MetadataTransaction(
        override val version: Long,
        private val cubeWorkspace: CubeWorkspace,
        master: ReplicationMaster

) : ITransaction {
    private var _state: TransactionStatus = TransactionStatus.Active

    private val _lock: Closeable

    override val type: TransactionTypes = TransactionTypes.MetadataTransaction

    override val cubeName: String
        get() = cubeWorkspace.metadata.name

    override val state: TransactionStatus
        get() = _state

    private val _startTime: Long = System.nanoTime()

    override val startTime: Long
        get() = _startTime

    private val masterTransactionContext: MasterTransactionContext


    init {
        // The lock is taken before the counter is incremented, so if acquiring it throws, no
        // increment happens and no decrement is owed.
        _lock = cubeWorkspace.metadataLock.getWriteLock(OlapConfigItems.metadataWriteLockTimeoutConfigItem.value, TimeUnit.SECONDS)

        masterTransactionContext = master.transactionContext
        masterTransactionContext.activeWriteTranCount.incrementAndGet()
    }

    override fun commit() {
        // Closing precedes the state check; an invalid second call throws before the decrement, so
        // the counter is not decremented twice.
        _lock.close()
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)

        _state = TransactionStatus.Committed
        // Only the call that brings the active count to zero attempts the checkpoint.
        if (masterTransactionContext.activeWriteTranCount.decrementAndGet() == 0) {
            masterTransactionContext.tryCheckPoint()
        }
    }

    override fun rollback() {
        _lock.close()
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)

        _state = TransactionStatus.Aborted
        if (masterTransactionContext.activeWriteTranCount.decrementAndGet() == 0) {
            masterTransactionContext.tryCheckPoint()
        }
    }
}
