/*
 * Keeps a sparse array of containers indexed by file number, where empty slots are null. add never
 * writes into the current array: it replaces it with a grown copy. Snapshots, iterators and the
 * converted array each read whichever array was current when they were taken, so later adds do not
 * show up in them. The newest non-null entry is cached for lastContainer, and each add clears that
 * cache.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.IntPair
import kd.bos.olapServer2.common.NotNullIterator
import kd.bos.olapServer2.memoryMappedFiles.containers.IRecycle

open class FileContainer<TContainer : Any?>(
    @JvmField @PublishedApi internal var _containers: Array<TContainer?>
): IRecycle, Iterable<IntPair<TContainer>> {


    /**
     * Throws if the index is negative or its slot is already filled. Example: with a size-2 array,
     * add(5, x) makes a 6-slot copy, leaves slots 2 to 4 null and puts x in slot 5.
     */
    fun add(index: Int, container: TContainer) {
        require(index >= 0)
        val containers = getContainers()
        var newSize = containers.size
        if (newSize < index + 1) {
            newSize = index + 1
        }
        val c = containers.copyOf(newSize)
        require( c[index] == null)
        c[index] = container
        // Swapping in the copy means readers holding the old array keep a consistent view.
        _containers = c
        // The cached last entry may now be stale, so it is dropped and recomputed on the next
        // read.
        _lastContainerEntry = null
    }


    operator fun get(index: Int): TContainer {
        // An index past the array end throws ArrayIndexOutOfBoundsException before the null check
        // is reached.
        return getContainers()[index] ?: throw RuntimeException("could not find file at $index!")
    }


    protected fun getContainers(): Array<TContainer?>{
        return _containers
    }

    private var _lastContainerEntry: Pair<Int, TContainer>? = null


    /**
     * Scans from the highest index down to the first non-null slot. If every slot is empty, it
     * returns null and caches nothing, so the next read scans again.
     */
    val lastContainer: Pair<Int, TContainer>?
        get() {
            val lastEntry = _lastContainerEntry
            return if (lastEntry != null) {
                lastEntry
            } else {
                val containers = getContainers()
                var lastEntry2: Pair<Int, TContainer>? = null
                for (index in containers.indices.reversed()) {
                    val container = containers[index]
                    if (container != null) {
                        lastEntry2 = Pair(index, container)
                        _lastContainerEntry = lastEntry2
                        break
                    }
                }
                lastEntry2
            }
        }


    fun getContainerSnapshot(): NotNullIterator<TContainer> {
        return NotNullIterator(_containers)
    }

    /**
     * Keeps the index positions. Null slots stay null, and so does any slot where the converter
     * returns null.
     */
    inline fun <reified R> getContainerSnapshotArray(converter: (TContainer) -> R?): Array<R?> {
        val containers = _containers
        val copyArray = arrayOfNulls<R>(containers.size)
        for (i in containers.indices) {
            val item = containers[i]
            if (item != null) {
                copyArray[i] = converter(item)
            }
        }
        return copyArray
    }


    override fun iterator(): Iterator<IntPair<TContainer>> {
        val containers = _containers
        return iterator {
            for (index in containers.indices) {
                val c = containers[index]
                if (c != null) {
                    yield(IntPair(index, c))
                }
            }
        }
    }

    override fun gc() {
        // Entries that are null or do not implement IRecycle are skipped.
        getContainers().forEach {
            (it as? IRecycle)?.gc()
        }
    }
}
