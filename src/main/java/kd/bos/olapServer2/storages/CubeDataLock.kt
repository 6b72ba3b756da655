/*
 * Guards cube data with a fair ReentrantReadWriteLock for writers and a separate atomic counter
 * for readers. Writers take the write side by blocking, with a timeout, or by a single try. The
 * blocking and timed paths report their wait to command statistics. Readers only raise the counter
 * and get a Closeable that lowers it once. notHasReader checks whether the counter is at zero,
 * while notHasWriter and hasQueuedThreads query the lock.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.tools.Res

class CubeDataLock : ICubeDataLock {
    private val lock = ReentrantReadWriteLock(true)

    private val readCounter = AtomicInteger()

    override val writeLock: Closeable
        get() {
            val writeLock = lock.writeLock()
            StandardCommandStatistics.executeAndReportTimeSpanState(CommandStatisticsItem.dataLockTimeSpan, null) { writeLock.lock() }

            return LockInstance(writeLock)
        }

    override fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable {
        val writeLock = lock.writeLock()
        val isOK = StandardCommandStatistics.executeAndReportTimeSpanState(CommandStatisticsItem.dataLockTimeSpan, null) { writeLock.tryLock(timeout, unit) }
        // tryLock returns false when the timeout passes first, and that becomes a runtime
        // exception carrying the timeout value.
        if (!isOK) {
            throw Res.getRuntimeException(Res.cubeDataLockException_1, timeout)
        }

        return LockInstance(writeLock)
    }

    override val readLock: Closeable get() {
        readCounter.incrementAndGet()
        return ReadCounterInstance(this.readCounter)
    }

    override fun tryGetReadLock(): Closeable {
        return readLock
    }

    override fun tryGetWriteLock(): Closeable? {
        val writeLock = lock.writeLock()
        // Returns null instead of waiting when the write lock can't be taken at once.
        return if (writeLock.tryLock()) LockInstance(writeLock) else null
    }

    override fun notHasWriter(): Boolean {
        return !lock.isWriteLocked
    }

    override val hasQueuedThreads: Boolean
        get() = lock.hasQueuedThreads()

    override fun notHasReader(): Boolean {
        return readCounter.get() == 0
    }

    /**
     * 读计数容器
     */
    private class ReadCounterInstance(private val readCounter: AtomicInteger/*容器计数器，用于返回容器时，减少计数。*/) : Closeable {
        private var _isClosed = false

        override fun close() {
            // A second close on the same handle leaves the counter unchanged.
            if (!_isClosed) {
                readCounter.decrementAndGet()
                _isClosed = true
            }
        }
    }
}
