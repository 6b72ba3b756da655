/*
 * Maps non-negative long keys to long values of at least -1, where -1 reads as absent. The int
 * array _indexes maps each key's segment number to that segment's slot in one contiguous long
 * array, _data, or holds -1 when the segment has no storage. get and set split a key into segment
 * and inner position, then translate that pair into a data position. resizeIndexes and resizeData
 * grow the two arrays and fill the new slots with -1.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.IMutableArrayInt
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

// Keys are split into segments of segmentSize values; a segment's data is allocated on its first non-default write
internal class MutableSparseMapLong2Long (indexRes: IDynamicByteBufferResource, private val dataRes: IDynamicByteBufferResource) : IMutableMapLong2Long {
    override operator fun set(key: Long, value: Long){
        // Values below -1 are rejected, since -1 is the marker for a missing value.
        require(key >= 0 && value >= defaultValue)
        val segmentIndex = getSegmentIndex(key)
        val segmentInnerPosition = getSegmentInnerPosition(key)
        // Writing -1 to a segment past the index array, or to one without storage, returns early,
        // so clearing a value never allocates.
        if (_indexes.length <= segmentIndex) {
            if (value == defaultValue) return
            resizeIndexes(segmentIndex + 1)
        }
        var segmentOffset = _indexes[segmentIndex]
        if (segmentOffset == -1) {
            if (value == defaultValue) return
            segmentOffset = resizeData(segmentIndex)
        }
        // For example, key 200000 gives segment 3 and inner position 3392; if segment 3 got data
        // slot 0, the value goes to 0 * 65536 + 3392 = 3392.
        _data[getDataInnerPosition(segmentOffset, segmentInnerPosition)] = value
    }

    private fun resizeData(segmentIndex: Long): Int {
        // Segments are appended in the order of their first write, so the new slot number equals
        // the number of segments already in _data.
        val newSegmentOffset = toIntNoNegative(_data.length / segmentSize)
        _indexes[segmentIndex] = newSegmentOffset
        val newDataLength = _data.length + segmentSize
        _data.resize(newDataLength)
        val l = (newSegmentOffset + 1) * segmentSize
        // Every value of the new segment starts at -1, so keys not yet written in it read as
        // absent.
        for (i in newSegmentOffset * segmentSize until l) {
            _data[i] = defaultValue
        }
        return newSegmentOffset
    }

    override operator fun get(key: Long): Long {
        require(key >= 0)
        val segmentIndex = getSegmentIndex(key)
        if (_indexes.length <= segmentIndex) return defaultValue
        val segmentInnerPosition = getSegmentInnerPosition(key)
        val segmentOffset = _indexes[segmentIndex]
        return if (segmentOffset == -1) defaultValue else _data[getDataInnerPosition(
            segmentOffset,
            segmentInnerPosition
        )]
    }

    override fun clear() {
        // _indexes keeps its length; only its slots are set to -1.
        val length = _indexes.length
        for (i in 0 until length) {
            _indexes[i] = -1
        }
        // The new array starts at length zero on the same dataRes, so later segments are again
        // allocated from slot 0.
        _data = MutableArrayLong(VirtualArrayMetadata(0L), dataRes)
    }

    private fun resizeIndexes(newSize: Long) {
        require(!(newSize < 0 || newSize > Int.MAX_VALUE))
        val oldCapacity = _indexes.length
        // Capacity grows by half, at least to newSize, and is capped at Int.MAX_VALUE; for
        // example, 4 slots with 5 needed become 6, and 0 slots with 3 needed become 3.
        var newCapacity = oldCapacity + (oldCapacity shr 1)
        if (newCapacity - newSize < 0) newCapacity = newSize
        if (newCapacity - Int.MAX_VALUE > 0) newCapacity = Int.MAX_VALUE.toLong()
        _indexes.resize(newCapacity)
        val length = _indexes.length
        for (i in oldCapacity until length) {
            _indexes[i] = -1
        }
    }

    private fun getSegmentIndex(pos: Long): Long {
        return pos shr maskSize
    }

    private fun getSegmentInnerPosition(pos: Long): Long {
        return pos and mask
    }

    private fun getDataInnerPosition(segmentOffset: Int, segmentInnerPosition: Long): Long{
        // Shifting by maskSize multiplies the segment slot by 65536, which is segmentSize.
        return (segmentOffset.toLong() shl maskSize) + segmentInnerPosition
    }

    companion object {
        private const val maskSize: Int = 16
        private const val segmentSize: Long = (1 shl maskSize).toLong()
        private const val mask = segmentSize - 1

        private const val defaultValue = (-1).toLong()
    }

    /**
     * A value of -1 in a slot means that segment has no data allocated.
     */
    private val _indexes
            : IMutableArrayInt = MutableArrayInt(VirtualArrayMetadata(0L), indexRes)
    private var _data: IMutableArrayLong = MutableArrayLong(VirtualArrayMetadata(0L), dataRes)
}
