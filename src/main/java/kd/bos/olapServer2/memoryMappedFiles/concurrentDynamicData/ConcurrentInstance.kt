/*
 * Caches reusable instances in 256 slots chosen by the low 8 bits of the thread id, so threads
 * whose ids share those bits share a slot. borrow takes the cached item or creates a new one, and
 * release puts one back.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.util.concurrent.atomic.AtomicReference

class ConcurrentInstance<T>(private val creator: () -> T) {
    private val _items = Array(256) { AtomicReference<T?>(null) }
    fun borrow(): T {
        val tid = Thread.currentThread().id;
        val itemRef = _items[tid.toInt() and 255];
        val item = itemRef.get();
        if (item != null) {
            // compareAndSet lets only one of the racing borrowers take the cached item; the others
            // create a new one.
            if (itemRef.compareAndSet(item, null)) {
                return item;
            }
        }
        return creator();
    }

    fun release(item: T) {
        val tid = Thread.currentThread().id;
        val itemRef = _items[tid.toInt() and 255];
        // Releasing overwrites the slot, so any item already cached there is dropped.
        itemRef.set(item);
    }
}
