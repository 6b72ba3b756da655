package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit

interface ICubeMetadataLock {
    /**
     * Unlike writeLock and readLock, these take a body and return its result; the caller never
     * holds a Closeable.
     */
    fun <T>enterWrite(updateBody: () -> T): T
    fun <T>enterRead(readBody: () -> T): T
    /**
     * must call [Closeable.close] to unlock.
     * @see readLock
     */
    val writeLock: Closeable
    /**
     * must call [Closeable.close] to unlock.
     */
    fun tryGetWriteLock(): Closeable?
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
    fun hasHolder(): Boolean
    val beings: Beings
}
