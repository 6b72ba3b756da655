package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.locks.Lock

/**
 * Holds a lock that the caller has already taken; close unlocks it once.
 */
class LockInstance(private val lock: Lock) : Closeable {
    private var _isClosed = false

    override fun close() {
        if (!_isClosed) {
            _isClosed = true
            lock.unlock()
        }
    }
}
