/*
 * Wraps one ReentrantReadWriteLock for cube metadata and hands out Closeable handles, so callers
 * release a lock by closing its handle, either directly or through enterRead and enterWrite. Each
 * handle calls beings.active() when it is created and again on its first close. A read hold cannot
 * be upgraded to a write hold on this lock, so every write path first gives up the calling
 * thread's read holds and then takes the write lock. The write handle takes the same number of
 * read holds back before it unlocks. Blocking acquisitions are timed under the metadata lock
 * statistics items.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.tools.Res

class CubeMetadataLock : ICubeMetadataLock {
    override val beings = Beings()

    private val lock = ReentrantReadWriteLock()
    override fun <T> enterWrite(updateBody: () -> T): T {
        // use closes the handle even when updateBody throws, so the write lock is released on
        // every exit path.
        writeLock.use {
            return updateBody()
        }
    }

    override fun <T> enterRead(readBody: () -> T): T {
        readLock.use {
            return readBody()
        }
    }

    override val writeLock: Closeable get() {

        return StandardCommandStatistics.executeAndReportTimeSpanState(CommandStatisticsItem.metadataLockTimeSpan, CommandStatisticsItem.waitingMetadataLock) {
            val rl = lock.readLock()
            // A thread that already holds the write lock can reenter it directly, so its read
            // holds stay in place. Otherwise they must be dropped, or wl.lock() would wait forever
            // on this thread's own reads. Example: a thread with readHoldCount 2 unlocks twice
            // here and gets both holds back in WriterLockInstance.close.
            var readCount = if (lock.writeHoldCount == 0)
                lock.readHoldCount
            else
                0
            repeat(readCount) {
                rl.unlock()
            }

            // Between dropping the read holds and taking the write lock another writer can run, so
            // anything read under the earlier read hold may have changed.
            val wl = lock.writeLock()
            wl.lock()
            WriterLockInstance(rl, wl, readCount, beings)
        }
    }

    override fun tryGetWriteLock(): Closeable? {

        val rl = lock.readLock()
        var readCount = if (lock.writeHoldCount == 0)
            lock.readHoldCount
        else
            0
        repeat(readCount) {
            rl.unlock()
        }

        val wl = lock.writeLock()
        if (wl.tryLock()) {
            return WriterLockInstance(rl, wl, readCount, beings)
        }

        // When tryLock fails, the dropped read holds are taken back so the caller keeps the same
        // locks it had before the call.
        repeat(readCount) {
            rl.lock()
        }

        return null
    }

    override fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable {
        return StandardCommandStatistics.executeAndReportTimeSpanState(CommandStatisticsItem.metadataLockTimeSpan, CommandStatisticsItem.waitingMetadataLock) {
            val rl = lock.readLock()
            var readCount = if (lock.writeHoldCount == 0)
                lock.readHoldCount
            else
                0
            repeat(readCount) {
                rl.unlock()
            }
            val wl = lock.writeLock()
            if (wl.tryLock(timeout, unit)) {
                WriterLockInstance(rl, wl, readCount, beings)
            } else {
                // The read holds are restored before the timeout exception is thrown, so a failed
                // call leaves the caller's locks unchanged.
                repeat(readCount) {
                    rl.lock()
                }
                throw Res.getRuntimeException(Res.cubeDataLockException_1, timeout)
            }
        }

    }

    override val readLock: Closeable get() {
        val readLock = lock.readLock()
        StandardCommandStatistics.executeAndReportTimeSpanState(CommandStatisticsItem.metadataLockTimeSpan, CommandStatisticsItem.waitingMetadataLock) {
            readLock.lock()
        }
        return ReaderLockInstance(readLock, beings)
    }

    override fun hasHolder(): Boolean {

        // Counts holders from all threads, not only the calling one.
        return lock.readLockCount > 0 || lock.isWriteLocked
    }

    override fun tryGetReadLock(): Closeable? {
        val readLock = lock.readLock()
        // tryLock does not wait; it returns null at once when the lock cannot be taken for
        // reading.
        return if (readLock.tryLock())
            ReaderLockInstance(readLock, beings)
        else
            null
    }

    private class ReaderLockInstance(private val lock: Lock, private val beings: Beings) : Closeable {
        private var _isClosed: Boolean = false

        init {
            beings.active()
        }

        override fun close() {
            // A second close does nothing, so the lock is never unlocked twice and beings is not
            // notified again.
            if (!_isClosed) {
                lock.unlock()
                _isClosed = true
                beings.active()
            }
        }
    }

    private class WriterLockInstance(private val rl: ReentrantReadWriteLock.ReadLock, private val wl: ReentrantReadWriteLock.WriteLock, private val readCount: Int, private val beings: Beings) : Closeable {
        private var _isClosed: Boolean = false

        init {
            beings.active()
        }

        override fun close() {
            if (!_isClosed) {
                // The read holds are taken again while the write lock is still held, a downgrade
                // this lock allows, so the thread is never left without a lock in between.
                repeat(readCount) {
                    rl.lock()
                }
                wl.unlock()
                _isClosed = true
                beings.active()
            }
        }
    }

}
