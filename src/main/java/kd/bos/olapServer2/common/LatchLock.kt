/*
 * A spin lock over one AtomicBoolean: latch retries the compare-and-set, sleeping 1 ms between
 * tries, tryLatch tries once, and unlatch clears the flag.
 */
package kd.bos.olapServer2.common

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 一种锁机制
 * 所有操作都是原子操作
 */
@Suppress("UNUSED")
class LatchLock {
    private val _isLocked: AtomicBoolean = AtomicBoolean(false)
    fun latch() {
        while (_isLocked.compareAndSet(false, true).not()) {
            Thread.sleep(1)
        }
    }

    fun tryLatch(): Boolean {
        return _isLocked.compareAndSet(false, true)
    }

    fun unlatch() {
        _isLocked.set(false)
    }
}
