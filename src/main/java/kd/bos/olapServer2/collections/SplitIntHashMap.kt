/*
 * Sparse map from non-negative int keys to values. Low keys live in a dense array, _item, and
 * higher keys live in segments held by _map, each segment covering 2^maskSize consecutive keys.
 * Writes above the dense array go into segments created on demand. When the segment just past the
 * dense array receives enough writes, the dense array grows and absorbs the segments it now
 * covers. Reads, iteration and replacement check the dense array first and then the segments.
 */
package kd.bos.olapServer2.collections

class SplitIntHashMap<T> @PublishedApi internal constructor(private val _maskSize: Int, private val createSegment: (Int) -> Array<T?>) {
    companion object {
        /**
         * The default maskSize of 8 gives 256-key segments; reified T lets the factory build typed
         * arrays.
         */
        inline fun <reified T> create(maskSize: Int = 8) : SplitIntHashMap<T> {
            return SplitIntHashMap<T>(maskSize) { size -> arrayOfNulls(size) }
        }
    }

    private val _mask: Int = (1 shl _maskSize) - 1
    private val _segmentSize: Int = 1 shl _maskSize
    private var _item: Array<T?> = createSegment(_segmentSize)
    private var _map: Array<Any?> = emptyArray()
    /**
     * With 256-key segments this is 168.
     */
    private val _maxLoad: Int = (_segmentSize * 0.66).toInt()
    private var _curLoad: Int = 0
    /**
     * The first segment past the dense array; only writes into it count toward growth.
     */
    private var _monitoredSegment: Int = 1

    private fun getSegmentIndex(index: Int): Int = index shr _maskSize
    private fun getSegmentInnerPosition(index: Int): Int = index and _mask

    private fun getSegment(segmentIndex: Int): Array<T?>? = _map.getOrNull(segmentIndex) as? Array<T?>

    private fun setSegment(segmentIndex: Int, value: Array<T?>) {
        var map = _map
        if(segmentIndex !in map.indices) {
            // The segment table grows to 4 slots, or otherwise to twice the needed index plus one,
            // e.g. segment index 5 gives 12 slots.
            val newSize = if(segmentIndex < 4) 4 else (segmentIndex + 1) * 2
            map = map.copyOf(newSize)
            _map = map
        }
        map[segmentIndex] = value
    }

    private fun removeSegment(segmentIndex: Int) {
        if(segmentIndex in _map.indices) _map[segmentIndex] = null
    }

    operator fun set(index: Int, value: T?) {
        require(index >= 0)

        val item = _item
        if(index < item.size) {
            item[index] = value
        } else {
            val segmentIndex = getSegmentIndex(index)
            val segmentInnerPosition = getSegmentInnerPosition(index)

            val segment = getSegment(segmentIndex)
            if(segment == null) {
                val newSegment = createSegment(_segmentSize)
                newSegment[segmentInnerPosition] = value
                setSegment(segmentIndex, newSegment)
            } else {
                segment[segmentInnerPosition] = value
            }

            // Every write that bypasses the dense array is counted here, overwrites and null
            // stores included, not distinct keys.
            analyse(segmentIndex)
        }
    }

    private fun analyse(segmentIndex: Int) {
        if(segmentIndex == _monitoredSegment) {
            // Post-increment means growth happens on the write that finds the counter already at
            // _maxLoad, which is the 169th counted write with 256-key segments.
            if(_curLoad++ >= _maxLoad) {
                resizeItem()
            }
        }
    }

    private fun resizeItem() {
        // With 256-key segments and _monitoredSegment 1, the new size is 4*256 = 1024 keys,
        // covering segments 0 to 3, capped at Int.MAX_VALUE.
        val newSize = minOf((_monitoredSegment + 1) * 2L * _segmentSize, Int.MAX_VALUE.toLong()).toInt()
        val segmentCount = newSize / _segmentSize
        val newItem = _item.copyOf(newSize)

        ((_monitoredSegment) until segmentCount).forEach { i ->
            val segment = getSegment(i)
            if(segment != null) {
                segment.copyInto(newItem, destinationOffset = i * _segmentSize)
                removeSegment(i)
            }
        }

        _item = newItem
        _monitoredSegment = segmentCount
        _curLoad = 0
    }

    operator fun get(index: Int): T? {
        val item = _item
        return if(index < item.size) item[index]
        else {
            val segmentIndex = getSegmentIndex(index)
            val segment = getSegment(segmentIndex)
            segment?.get(getSegmentInnerPosition(index))
        }
    }

    /**
     * Visits non-null entries of the dense array first, then the segments in table order, where
     * key = segment index * segment size + offset.
     */
    fun foreach(onItem: IntMaps.OnItemAction<T>) {
        run {
            val item = _item
            item.indices.forEach { i ->
                val value = item[i]
                if(value != null) onItem.accept(i, value)
            }
        }

        val segmentSize = this._segmentSize
        _map.forEachIndexed { segmentIndex, segment ->
            segment as? Array<T?> ?: return@forEachIndexed
            val s = segmentIndex * segmentSize
            segment.indices.forEach { i ->
                val value = segment[i]
                if(value != null) onItem.accept(s + i, value)
            }
        }
    }

    /**
     * Same traversal as foreach, writing each callback result back in place; null entries are
     * skipped, so no keys are added.
     */
    fun replaceAll(onItem: OnReplaceItemAction<T>) {
        run {
            val item = _item
            item.indices.forEach { i ->
                val value = item[i]
                if(value != null) item[i] = onItem.accept(i, value)
            }
        }

        val segmentSize = this._segmentSize
        _map.forEachIndexed { segmentIndex, segment ->
            segment as? Array<T?> ?: return@forEachIndexed
            val s = segmentIndex * segmentSize
            segment.indices.forEach { i ->
                val value = segment[i]
                if(value != null) segment[i] = onItem.accept(s + i, value)
            }
        }
    }

    /**
     * Scans segments from the highest down, then the dense array, and returns the first non-null
     * key found, or -1 when the map is empty; segments are only created for keys beyond the dense
     * array.
     */
    fun maxIndex(): Int {
        val segmentSize = _segmentSize
        _map.indices.reversed().forEach { i ->
            val segment = _map[i] as? Array<T?> ?: return@forEach
            val s = i * segmentSize
            segment.indices.reversed().forEach { j ->
                if(segment[j] != null) return s + j
            }
        }

        val item = _item
        item.indices.reversed().forEach { i ->
            if(item[i] != null) return i
        }

        return -1
    }

    fun interface OnReplaceItemAction<T> {
        fun accept(index: Int, value: T): T
    }
}
