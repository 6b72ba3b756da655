package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit

/**
 * Every Closeable handed out must be closed exactly once to release the lock. The try variants may
 * return null, so check before use.
 */
interface ICubeDataLock {
    /**
     * must call [Closeable.close] to unlock.
     * @see readLock
     */
    val writeLock: Closeable
    /**
     * must call [Closeable.close] to unlock.
     */
    fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable
    /**
     * must call [Closeable.close] to unlock.
     * @see writeLock
     */
    val readLock: Closeable
    /**
     * must call [Closeable.close] to unlock.
     */
    fun tryGetReadLock(): Closeable?
    /**
     * must call [Closeable.close] to unlock.
     */
    fun tryGetWriteLock(): Closeable?
    /**
     * @return false if any writer in this lock, otherwise true
     * @see getHasQueuedThreads
     * @see writeLock
     */
    fun notHasWriter(): Boolean
    /**
     * @return false if any reader in this lock, otherwise true
     */
    fun notHasReader(): Boolean
    /**
     * notHasWriter points here, so check queued threads as well as active writers.
     */
    val hasQueuedThreads: Boolean
}

//与run类似，但在readLock锁定期间执行body
inline fun <T> ICubeDataLock.enterQuery(body: () -> T): T = readLock.use { body() }
