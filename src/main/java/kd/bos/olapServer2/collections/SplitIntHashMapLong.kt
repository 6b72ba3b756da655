/*
 * Stores long values by non-negative int index, with 0 standing for absent. Low indexes live in
 * one contiguous array, and higher ones live in fixed-size segments created on demand in a sparse
 * segment table. Writes into the segment just past the contiguous array are counted, and once that
 * segment is well filled, resizeItem grows the array and moves the covered segments into it. Reads
 * of any unallocated position give 0, and foreach and maxIndex walk both storage areas, skipping
 * zeros.
 */
package kd.bos.olapServer2.collections

import kotlin.math.min

class SplitIntHashMapLong {
    private val _maskSize: Int
    private val _mask: Int
    private val _segmentSize: Int
    private var _item: LongArray
    private var _map: Array<LongArray?>
    private val _maxLoad: Int
    private var _curLoad: Int = 0
    /**
     * Index of the segment just past the contiguous array; only writes into this segment count
     * toward _curLoad.
     */
    private var _monitoredSegment = 1

    private constructor(maskSize: Int) {
        this._maskSize = maskSize
        this._mask = (1 shl maskSize) - 1
        this._segmentSize = 1 shl maskSize
        this._item = createSegment(_segmentSize)
        this._map = Array(0) { null }
        // With the maskSize of 8 used by create, segments hold 256 longs and the threshold is (256
        // * 0.66).toInt() = 168.
        this._maxLoad = (_segmentSize * 0.66).toInt()
    }

    operator fun set(index: Int, value: Long) {
        require(index >= 0)
        if (index < _item.size) {
            _item[index] = value
        } else {
            val segmentIndex = getSegmentIndex(index)
            val segmentInnerPosition = getSegmentInnerPosition(index)
            val itemSegment = getSegment(segmentIndex)
            if (itemSegment == null) {
                val creatSegment = createSegment(_segmentSize)
                creatSegment[segmentInnerPosition] = value
                setSegment(segmentIndex, creatSegment)
            } else {
                itemSegment[segmentInnerPosition] = value
            }
            analyse(segmentIndex)
        }
    }

    private fun analyse(segmentIndex: Int) {
        if (segmentIndex == _monitoredSegment) {
            // Because of the post-increment, resizing happens on the write where _curLoad was
            // already 168, which is the 169th counted write; overwrites of the same position also
            // count.
            if (_curLoad++ >= _maxLoad) {
                resizeItem()
            }
        }
    }

    private fun resizeItem() {
        // Example: with segments of 256 and _monitoredSegment 1, newCount is 4 * 256 = 1024, so
        // segments 1 to 3 are absorbed and segment 4 becomes monitored; the Long arithmetic and
        // the cap at Int.MAX_VALUE keep the size from overflowing.
        val newCount = min(((_monitoredSegment + 1) * 2).toLong() * _segmentSize, Int.MAX_VALUE.toLong()).toInt()
        val newSegmentCount = newCount / _segmentSize
        val newItem = _item.copyOf(newCount)
        for (segmentIndex in _monitoredSegment until newSegmentCount) {
            val curSegment = getSegment(segmentIndex)
            if (curSegment != null) {
                curSegment.copyInto(newItem, segmentIndex * _segmentSize)
                // Absorbed segments are cleared from _map so that foreach and maxIndex do not
                // report their values a second time.
                removeSegment(segmentIndex)
            }
        }
        _item = newItem
        this._monitoredSegment = newSegmentCount
        this._curLoad = 0
    }

    operator fun get(index: Int): Long {
        return if (index < _item.size) {
            _item[index]
        } else {
            val segmentIndex = getSegmentIndex(index)
            val item = getSegment(segmentIndex)
            // A missing segment reads as 0, the same as a position that was never set.
            item?.get(getSegmentInnerPosition(index)) ?: 0L
        }
    }

    fun foreach(onItem: OnItemConsumer) {
        val item = this._item
        for (i in item.indices) {
            val v = item[i]
            if (v != 0L) {
                onItem.accept(i, v)
            }
        }
        val segmentSize = this._segmentSize
        this._map.forEachIndexed { i, longs ->
            if (longs != null) {
                val ss = i * segmentSize
                for (j in longs.indices) {
                    val v = longs[j]
                    if (v != 0L) {
                        onItem.accept(ss + j, v)
                    }
                }
            }
        }
    }

    fun maxIndex(): Int {
        val segmentSize = this._segmentSize
        // Segments are scanned first, from the highest, because they hold the higher indexes; -1
        // means every stored value is 0.
        for (i in _map.indices.reversed()) {
            if (_map[i] != null) {
                val offset = i * segmentSize
                val curArray = _map[i]
                for (j in curArray!!.indices.reversed()) {
                    if (curArray[j] != 0L) {
                        return offset + j
                    }
                }
            }
        }
        val item = _item
        for (i in item.indices.reversed()) {
            if (item[i] != 0L) {
                return i
            }
        }
        return -1
    }

    private fun getSegmentIndex(index: Int): Int {
        return index shr _maskSize
    }

    private fun getSegmentInnerPosition(index: Int): Int {
        return index and _mask
    }

    private fun createSegment(size: Int): LongArray {
        return LongArray(size)
    }

    private fun getSegment(segmentIndex: Int): LongArray? {
        return if (segmentIndex >= 0 && segmentIndex < _map.size) {
            _map[segmentIndex]
        } else {
            null
        }
    }

    private fun setSegment(segmentIndex: Int, value: LongArray?) {
        if (segmentIndex < 0 || segmentIndex >= _map.size) {
            // The table grows to 4 slots for small indexes and otherwise to twice (segmentIndex +
            // 1); for example, index 9 gives 20 slots, so adding segments in order does not
            // reallocate each time.
            val newSize = if (segmentIndex < 4) 4 else (segmentIndex + 1) * 2
            val newMap = _map.copyOf(newSize)
            this._map = newMap
        }
        _map[segmentIndex] = value
    }

    private fun removeSegment(segmentIndex: Int) {
        if (segmentIndex >= 0 && segmentIndex < _map.size) {
            _map[segmentIndex] = null
        }
    }

    fun interface OnItemConsumer {
        fun accept(index: Int, value: Long)
    }

    companion object {
        fun create(): SplitIntHashMapLong {
            // 8 index bits per segment give 256-long segments and a 256-long initial contiguous
            // array.
            return SplitIntHashMapLong(8)
        }
    }
}
