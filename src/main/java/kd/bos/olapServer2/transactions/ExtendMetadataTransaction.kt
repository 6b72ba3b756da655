/*
 * Represents a transaction that holds the cube's metadata read lock together with the
 * extend-metadata write lock for its whole life, and counts itself as an active write transaction
 * in the replication master's context. The constructor takes both locks and increments that
 * counter. Commit or rollback releases the locks, records the final state and decrements the
 * counter, and the call that brings the counter to zero asks the master context to try a
 * checkpoint. A second commit or rollback closes the lock again and then throws.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable

import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.storages.CombinedLockInstance
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.LockInstance
import kd.bos.olapServer2.tools.Res

class ExtendMetadataTransaction(
    override val version: Long,
    private val cubeWorkspace: CubeWorkspace,
    master: ReplicationMaster
) : ITransaction {
    private var _state: TransactionStatus = TransactionStatus.Active

    private val _lock: Closeable

    override val type: TransactionTypes = TransactionTypes.ExtendMetadataTransaction

    override val cubeName: String
        get() = cubeWorkspace.metadata.name

    override val state: TransactionStatus
        get() = _state

    private val _startTime: Long = System.nanoTime()

    override val startTime: Long
        get() = _startTime

    private val masterTransactionContext: MasterTransactionContext

    init {
        // If any later step of the constructor fails, the catch block closes the Closeable
        // obtained here, so a failed construction holds no lock.
        val metadataReadLock = cubeWorkspace.metadataLock.readLock
        var extendMetadataWriteLock: Closeable? = null
        try {
            // The write lock is taken after the read lock, and LockInstance wraps it so that
            // CombinedLockInstance can release both through one close.
            val lock = cubeWorkspace.metadataStorage.extendMetadataLock.writeLock()
            lock.lock()
            extendMetadataWriteLock = LockInstance(lock)
            _lock = CombinedLockInstance(metadataReadLock, extendMetadataWriteLock)

            masterTransactionContext = master.transactionContext
            masterTransactionContext.activeWriteTranCount.incrementAndGet()
        } catch (e: Throwable) {
            // the locks are held by the transaction on success and only released here on failure
            extendMetadataWriteLock?.close()
            metadataReadLock.close()
            throw e
        }
    }

    override fun commit() {
        // The lock is closed before the state check, so even an invalid repeated call releases it
        // before throwing.
        _lock.close()
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)

        _state = TransactionStatus.Committed
        // Only the transaction that drops the counter to zero calls tryCheckPoint; with two active
        // writers, the first commit leaves 1 and skips, and the second leaves 0 and tries.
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
