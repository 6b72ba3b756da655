/*
 * Implements ICubeMetadataLock on a single ReentrantLock, so read and write access are both
 * exclusive: readers block other readers as well as writers. Each acquisition returns a
 * LockInstance that unlocks on its first close. beings.active() is called both when the lock is
 * taken and when it is released. enterRead and enterWrite close the handle through use, so the
 * lock is released even when the body throws.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.storages.Beings
import kd.bos.olapServer2.storages.ICubeMetadataLock

internal class SandboxMetadataLock : ICubeMetadataLock {
    private val lock: ReentrantLock = ReentrantLock()
    override val beings: Beings

    init{
        beings = Beings()
    }

    override fun <T> enterWrite(updateBody: () -> T): T {
        writeLock.use { return updateBody() }
    }

    override fun <T> enterRead(readBody: () -> T): T {
        readLock.use { return readBody() }
    }

    override val writeLock: Closeable get() {
        lock.lock()
        return LockInstance(lock, beings)
    }

    /**
     * Timed write acquisition is unsupported; tryGetWriteLock is the non-blocking alternative.
     */
    override fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable {
        throw NotSupportedException("SandboxMetadataLock not supported getWriteLock timeout.")
    }

    override fun tryGetWriteLock(): Closeable? {
        if (lock.tryLock()) {
            return LockInstance(lock, beings)
        }

        return null
    }

    override val readLock: Closeable get() {
        lock.lock()
        return LockInstance(lock, beings)
    }

    override fun tryGetReadLock(): Closeable? {
        // Same lock as the write path, so this fails whenever any reader or writer holds it.
        if (lock.tryLock()) {
            return LockInstance(lock, beings)
        }

        return null
    }

    /**
     * True while any thread holds the lock, including the caller.
     */
    override fun hasHolder() = lock.isLocked

    /**
     * The lock is reentrant, so each nested acquisition needs its own close.
     */
    private class LockInstance(private val lock: Lock,  private val beings: Beings) : Closeable {
        private var _isClosed = false
        
        init{
            beings.active()
        }

        override fun close() {
            // The flag makes close idempotent, so a second close cannot unlock a hold taken
            // elsewhere.
            if(!_isClosed){
                lock.unlock()
                this._isClosed = true
                
                beings.active()
            }
        }
    }
}
