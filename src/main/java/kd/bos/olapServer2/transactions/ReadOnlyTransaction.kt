/*
 * Wraps a cube workspace in a read-only transaction that keeps the Closeable taken from the
 * workspace's metadata read lock until commit or rollback closes it. It reports version -1, draws
 * no id, and its state moves once from Active to Committed or Aborted.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

class ReadOnlyTransaction(private val cubeWorkspace: CubeWorkspace) : ITransaction {
    override val type: TransactionTypes
        get() = TransactionTypes.ReadOnlyTransaction
    override val cubeName: String
        get() = cubeWorkspace.metadata.name
    override val state: TransactionStatus
        get() = _state
    private var _state: TransactionStatus = TransactionStatus.Active
    override val version: Long
        get() = -1L
    override val startTime: Long = System.nanoTime()
    private val _lock: Closeable = cubeWorkspace.metadataLock.readLock

    override fun commit() {
        // The lock is closed before the state check, so a second commit or rollback still closes
        // it again before throwing.
        _lock.close();
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2);
        _state = TransactionStatus.Committed;
    }

    override fun rollback() {
        _lock.close()
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)
        _state = TransactionStatus.Aborted
    }
}
