/*
 * Closes an inside lock and then an outside lock as one Closeable, with later close calls doing
 * nothing.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable

/**
 * 外部锁与内部锁统一
 */
class CombinedLockInstance(private val outsideLock: Closeable, private val insideLock: Closeable) : Closeable {
    private var _isClosed = false
    override fun close() {
        // If either close throws, the flag stays false, so a later close runs both closes again.
        if (!_isClosed) {
            insideLock.close()
            outsideLock.close()
            _isClosed = true
        }
    }
}
