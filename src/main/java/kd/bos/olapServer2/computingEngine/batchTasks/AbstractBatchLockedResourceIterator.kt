/*
 * Hands out items one at a time from a caller-supplied cache array that a subclass refills through
 * load. next drains the array and refills it only after every loaded item has been returned,
 * asking for batches that double in size up to the array length.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator

abstract class AbstractBatchLockedResourceIterator<TOut, T : TOut>
    (private val cacheArray: Array<T>)
    : IReferenceIterator<TOut>{

    private var _current: T

    override val current: TOut
        get() = _current

    init {
        require(cacheArray.isNotEmpty())
        _current = cacheArray[0]
    }

    private var _size = 0

    private var _index = 0

    private var _loadSize = 2

    private fun loadArray(): Array<T>
    {
        var sz = _loadSize
        if (sz < cacheArray.size)
            // Doubles the request and keeps it for the next refill. With a 16-slot array the loads
            // ask for 4, 8, 16, then 16.
            _loadSize = 2.let {sz = sz shl 1; sz }
        if (sz > cacheArray.size)
            sz = cacheArray.size
        _size = load(cacheArray, sz)
        _index = 0
        return cacheArray
    }

    override fun next(): Boolean {
        var array = cacheArray
        if (_index >= _size) {
            array = loadArray()
            // A refill that loads nothing ends iteration, and current keeps the last item it
            // returned.
            if (_size == 0)
                return false
        }
        _current = array[_index++]
        return true
    }

    protected abstract fun load(array: Array<T>, size:Int): Int
}
