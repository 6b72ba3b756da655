/*
 * Reads entries from a source iterator in batches and exposes them one row at a time. Each batch
 * is copied into a fixed cache of reusable rows. next() serves rows from the cache and calls
 * loadArray to refill it once the cache is used up. The source is locked only while a batch is
 * copied, so readers sharing one source each take whole batches. Rows are overwritten on each
 * refill, so currentDimensionKey and currentValue hold only until the next refill.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

class BatchLockedMapReader(
    cube: Cube, private val source: Iterator<Map.Entry<IDimensionKeys, Any?>>
) : IDynamicCalcReader {

    private val cacheArray = Array(512) {
        MutableKeyValueEntry<SimpleRowKey, Any?>(SimpleRowKey(cube), null)
    }
    private var _current = cacheArray[0]
    private var _size = 0
    private var _index = 0
    /**
     * Starts at 2, so the first batch asks for 4 entries, then 8, 16 and so on, capped at the
     * 512-entry cache.
     */
    private var _loadSize = 2

    private fun load(array: Array<MutableKeyValueEntry<SimpleRowKey, Any?>>, size: Int): Int {
        var realSize = 0
        // The hasNext/next pair runs under the source's monitor, so another reader locking the
        // same source cannot take an entry between the check and the read.
        synchronized(source) {
            while (realSize < size && source.hasNext()) {
                map(source.next(), array[realSize++])
            }
        }
        return realSize
    }

    private fun map(sourceItem: Map.Entry<IDimensionKeys, Any?>, row: MutableKeyValueEntry<SimpleRowKey, Any?>) {
        val array = row.key.array
        val key = sourceItem.key
        // Copies each key position into the reused row key; the row key's own array length decides
        // how many positions are read.
        for (i in array.indices) {
            array[i] = key[i]
        }
        row.value=sourceItem.value
    }


    // Batch size doubles on each load until it reaches the cache capacity.
    private fun loadArray(): Array<MutableKeyValueEntry<SimpleRowKey, Any?>> {
        var loadSize = _loadSize
        if (loadSize < cacheArray.size) {
            loadSize *= 2
            this._loadSize = loadSize
        }
        if (loadSize > cacheArray.size) {
            loadSize = cacheArray.size
        }
        this._size = this.load(cacheArray, loadSize)
        this._index = 0
        return cacheArray
    }

    override operator fun next(): Boolean {
        var array = cacheArray
        if (_index >= _size) {
            array = loadArray()
            // A refill that copies nothing means the source is exhausted; _current keeps pointing
            // at the last row served.
            if (_size == 0) {
                return false
            }
        }
        _current = array[_index]
        _index++
        return true

    }

    override val currentDimensionKey: IDimensionKeys
        get() = _current.key
    override val currentValue: Any?
        get() = _current.value

}
