/*
 * Implements a write transaction that holds only the cube's metadata read lock, from construction
 * until commit or rollback. It records no replication counter or checkpoint, and its commit and
 * rollback differ only in the final state they set.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

class FakeWriteTransaction(
    override val version: Long,
    private val cubeWorkspace: CubeWorkspace
) : ITransaction {
    private var _state: TransactionStatus = TransactionStatus.Active

    private val _startTime: Long = System.nanoTime()

    private val _lock: Closeable

    override val type: TransactionTypes = TransactionTypes.WriteTransaction

    override val cubeName: String
        get() = cubeWorkspace.metadata.name

    override val state: TransactionStatus
        get() = _state

    init {
        // The read lock Closeable is taken once here and released by whichever of commit or
        // rollback runs.
        _lock = cubeWorkspace.metadataLock.readLock
    }

    override fun commit() {
        _lock.close()
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)

        _state = TransactionStatus.Committed
    }

    override fun rollback() {
        // As in commit, the lock is closed before the state is checked, so a repeated call
        // releases the lock again and throws.
        _lock.close()
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)

        _state = TransactionStatus.Aborted
    }

    override val startTime: Long
        get() = _startTime
}
