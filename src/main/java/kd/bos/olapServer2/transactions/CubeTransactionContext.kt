/*
 * Bundles a cube's per-cube write transaction state: a set of transaction ids to roll back, a
 * counter of active write transactions, and a latch delegated to a LatchLock.
 */
package kd.bos.olapServer2.transactions

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.LatchLock

class CubeTransactionContext {
    val rollbackTIDSet: RollbackTIDSet = RollbackTIDSet()

    val activeWriteTranCount: AtomicInteger = AtomicInteger(0)

    private val _isLocked: LatchLock = LatchLock()

    fun latch() {
        _isLocked.latch()
    }

    fun tryLatch(): Boolean {
        return _isLocked.tryLatch()
    }

    fun unlatch() {
        _isLocked.unlatch()
    }
}
