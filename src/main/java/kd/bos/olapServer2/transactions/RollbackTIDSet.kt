/*
 * Keeps the ids of rolled-back transactions behind a StampedLock: add and clear take the write
 * lock themselves, while contain reads the set directly and relies on the caller holding a stamp
 * from readLock until it hands that stamp to unLockRead.
 */
package kd.bos.olapServer2.transactions

import java.util.concurrent.locks.StampedLock

class RollbackTIDSet() {
    private val rollbackTIDSet = HashSet<Long>()
    private val lock = StampedLock()

    // Callers guard reads themselves via readLock()/unLockRead().
    fun contain(tid: Long): Boolean {
        return rollbackTIDSet.contains(tid)
    }

    fun add(tid: Long) {
        enterWrite {
            rollbackTIDSet.add(tid)
        }
    }

    fun readLock(): Long {
        return lock.readLock()
    }

    fun unLockRead(stamp: Long) {
        lock.unlockRead(stamp)
    }

    fun clear() {
        enterWrite {
            rollbackTIDSet.clear()
        }
    }

    /**
     * The stamp is released in finally, so an exception from body cannot leave the write lock
     * held.
     */
    private fun enterWrite(body: () -> Unit) {
        val stamp = lock.writeLock()
        try {
            body.invoke()
        } finally {
            lock.unlockWrite(stamp)
        }
    }
}
