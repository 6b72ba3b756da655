/*
 * Tracks one lock per cube, keyed by the upper-cased name, plus a shared read/write state lock.
 * lock registers a temporary entry that removes itself on close, and fails if any entry for that
 * cube already exists. markIsFormal turns the entries for the listed cubes into formal ones, which
 * close leaves in place, and drops formal entries for cubes no longer listed. enterRead and
 * enterWrite run an action under the state lock.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.metadata.CubeEntryCollection
import kd.bos.olapServer2.tools.Res

class OlapLockManager{

    private val _locks = ConcurrentHashMap<String, CubeLock>()
    private val _stateLock = ReentrantReadWriteLock()

    class CubeLock(private val cubeName:String,
                   private val owner:OlapLockManager):Closeable{

        // Once set, close no longer removes this entry from the owner's map.
        private var _isFormal = false;

        @get:JvmName("getIsFormal")
        val isFormal:Boolean
        get() = _isFormal

        fun markIsFormal(){
            _isFormal = true;
        }

        override fun close() {
            if (!_isFormal)
                owner.release(cubeName);
        }
    }

    fun <T>  enterWrite(action:()->T):T{
        val statelLock = _stateLock;
        val readLock = statelLock.readLock();

        val writeLock = statelLock.writeLock();

        // ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so every read hold of
        // this thread is released first: with two read holds, unlock runs twice and lock runs
        // twice after the action. If the thread already holds the write lock, the count is 0 and
        // the write lock simply re-enters.
        var count = if (statelLock.writeHoldCount == 0 ) statelLock.readHoldCount else 0;

        repeat(count){
            readLock.unlock();
        }

        writeLock.lock();
        val result = try {
            action();
        }catch (ex:Throwable){

            // Read holds are taken back while the write lock is still held, which the lock allows
            // as a downgrade, so the caller regains its read state before the exception
            // propagates.
            repeat(count){
                readLock.lock();
            }
            writeLock.unlock();
            throw ex;
        }
        repeat(count){
            readLock.lock()
        }
        writeLock.unlock();
        return result;
    }

    fun <T> enterRead(action:()->T):T{
        val lock = _stateLock.readLock();
        lock.lock();
        return try {
            action()
        }finally {
            lock.unlock()
        }
    }

    fun getStateLock() = _stateLock;

    fun markIsFormal(cubes:CubeEntryCollection){
        val iter = cubes.names;
        while (iter.hasNext()){
            val cubeName = iter.next();
            val name = cubeName.uppercase();
            // An existing temporary entry is reused and promoted, so its later close no longer
            // releases it.
            val item = _locks.getOrPut(name){CubeLock(name,this)};
            item.markIsFormal();
        }
        val removedList = ArrayList<String>();
        for (entry in _locks.entries){
            val k = entry.key;
            val v = entry.value;
            // Only formal entries are removed, so a temporary lock held for an unlisted cube
            // survives.
            if (!cubes.contains(k) && v.isFormal)
                removedList.add(k);
        }
        removedList.forEach {
            _locks.remove(it);
        }
    }

    fun lock(cubeName:String):CubeLock{
        val name = cubeName.uppercase();
        val item = CubeLock(name,this);
        // putIfAbsent returns null when item was inserted. A non-null result means the cube is
        // already taken: a formal entry raises olapLockManagerException_1 with the name, and a
        // temporary one raises cubeRecoveryException_1.
        val preItem = _locks[name] ?: _locks.putIfAbsent(name,item);
        when{
            preItem != null -> {
                if (preItem.isFormal)
                    throw Res.getRuntimeException(Res.olapLockManagerException_1, name);
                else
                    throw RuntimeException(Res.cubeRecoveryException_1);
            }
        }
        return item
    }

    private fun release(cubeName:String){
        _locks.remove(cubeName.uppercase());
    }
}
