/*
 * Combines a global lock with the metadata lock of every registered cube so that metadata changes
 * can exclude all cubes at once. enterWrite and enterRead first enter the lock manager's write or
 * read section, then collect a write or read lock from each cube creator, run the action, and
 * close every collected lock. getWriteLock instead returns a Closeable holding the state write
 * lock plus each cube's write lock, each taken with a timeout.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.tools.Res

/**
 * 类似ReadWriteLock
 */
class OlapMetadataLock internal constructor(private val lockManager: OlapLockManager,private  val cubes:ConcurrentHashMap<String, CubeWorkspaceCreator>) {
    fun<T> enterWrite(action:()->T):T{
        return lockManager.enterWrite {
            val writerLocks = mutableListOf<Closeable>()
            try {
                for(creator in cubes.values){
                    writerLocks.add(creator.metadataLock.writeLock)
                }
                action()
            }
            finally {
                // Runs even if collecting fails partway through the cubes, so only the locks
                // collected so far are closed.
                writerLocks.forEach { it.close() }
            }
        }
    }

    fun<T> enterRead(action:()->T):T{
        return lockManager.enterRead {
            val readLocks = mutableListOf<Closeable>()
            try {
                for(creator in cubes.values){
                    readLocks.add(creator.metadataLock.readLock)
                }
                action()
            }
            finally {
                readLocks.forEach { it.close() }
            }
        }
    }

    fun getWriteLock(timeout:Long,unit:TimeUnit): Closeable {
        val stateWriteLock = lockManager.getStateLock().writeLock()
        // If the state lock is not acquired within the timeout, the call fails before any cube
        // lock is requested.
        if(!stateWriteLock.tryLock(timeout,unit)){
            throw Res.getRuntimeException(Res.olapMetadataLockException_1, timeout)
        }
        val locks = mutableListOf<Closeable>(LockInstance(stateWriteLock))
        try {
            for(creator in cubes.values){
                locks += creator.metadataLock.getWriteLock(timeout,unit)
            }
            return LockInstanceCollection(locks.toTypedArray())
        }
        catch(e:Throwable){
            // On failure, the locks taken so far are released in reverse order, so the state lock
            // at index 0 is released last.
            for(i in locks.size-1 downTo  0){
                locks[i].close()
            }
            throw e
        }
    }

    /**
     * Closes its locks in reverse order of acquisition; the _isClosed flag makes a second close
     * call do nothing.
     */
    private class LockInstanceCollection(private val locks:Array<Closeable>):Closeable{
        private var _isClosed = false

        override fun close() {
            if (!_isClosed) {
                for(i in locks.size-1 downTo  0){
                    locks[i].close()
                }
                _isClosed = true
            }
        }

        val sb = StringBuilder()
        /**
         * Lists every lock, each followed by a tab, reusing the shared builder after clearing it.
         */
        override fun toString(): String {
            sb.setLength(0)
            locks.forEach { sb.append( "$it\t") }
            return sb.toString()
        }
    }
}
