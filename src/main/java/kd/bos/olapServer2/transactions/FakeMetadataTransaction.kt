/*
 * Implements a metadata transaction that only takes the cube's metadata write lock and does no
 * replication bookkeeping. It waits for the lock for up to the configured number of seconds.
 * Commit and rollback release the lock and record the final state, without touching any
 * transaction counter or checkpoint.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

class FakeMetadataTransaction(
    override val version: Long,
    private val cubeWorkspace: CubeWorkspace
) : ITransaction {
    private var _state: TransactionStatus = TransactionStatus.Active

    private val _startTime: Long = System.nanoTime()

    /**
     * Because this is a property initializer, construction itself waits for the write lock,
     * bounded by the configured timeout in seconds.
     */
    private val _lock: Closeable = cubeWorkspace.metadataLock.getWriteLock(OlapConfigItems.metadataWriteLockTimeoutConfigItem.value, TimeUnit.SECONDS)

    override val type: TransactionTypes = TransactionTypes.MetadataTransaction

    override val cubeName: String
        get() = cubeWorkspace.metadata.name

    override val state: TransactionStatus
        get() = _state

    override val startTime: Long
        get() = _startTime

    override fun commit() {
        // Closing comes before the state check, so a second commit or rollback still closes the
        // lock and then throws.
        _lock.close()
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)

        _state = TransactionStatus.Committed
    }

    override fun rollback() {
        _lock.close()
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)

        _state = TransactionStatus.Aborted
    }
}
