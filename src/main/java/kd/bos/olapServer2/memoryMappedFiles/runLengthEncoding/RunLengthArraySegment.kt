/*
 * Holds one segment of a run-length encoded int list inside a shared byte buffer. Each run is
 * stored as a 2-byte start index followed by a value of _intBytes bytes, packed back to back from
 * _offset. In the first run, the start slot holds the run count instead, which flush writes. get
 * and batchGet find a run by searching the start indices, helped by a cache of the last range
 * found. add either lengthens the last run or appends a new one, and hands over to a
 * RunLengthSimpleSegment once the run count passes _maxArrayCount.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.dataEntities.DynamicSizeRange
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

//todo:反向迭代器
//数据格式: 数组元素个数(short),值,[起始索引(short),值]...

internal class RunLengthArraySegment(
    buffer: IByteBuffer,
    offset: Long,
    currentAdapter: DynamicSizeRange,
    count: Int
) : RunLengthSegment(buffer, offset, currentAdapter, count) {
    //段首的短整数保存数组元素个数
    private var _arrayCount = _buffer.getShort(_offset).toIntNoNegative()

    /**
     * Each entry takes 2 + _intBytes bytes; with _intBytes 2, entry k starts at _offset + 4*k.
     */
    private val _intBytes = _currentAdapter.elementByteSize

    //一个段中的数组值最多多少个
    private val _maxArrayCount =
        65536 * _intBytes / (2 + _intBytes) - 1


    override operator fun get(index: Int): Int {
        val arrayIndex = getArrayIndex(index)
        return readValue(arrayIndex)
    }

    //真实index(全局) => arrayIndex 的缓存
    private var _cachedRangeMin = -1
    /**
     * These fields cache the last search. _cachedRangeMin is the index searched, and -1 means the
     * cache is empty. _cachedRangeMax is the start of the entry at _cachedRangeInnerIndex, which
     * is the following run, or the run itself on an exact hit; it is Int.MAX_VALUE when no run
     * follows.
     */
    private var _cachedRangeMax = -1
    private var _cachedRangeInnerIndex = -1
    /**
     * Returns the entry of the run that holds index. A query inside the cached range reuses the
     * cache: below _cachedRangeMax it gives the entry before _cachedRangeInnerIndex, and an exact
     * match gives that entry itself. Any other query searches only the side outside the cache.
     */
    private fun getArrayIndex(index: Int): Int {
        require(0 <= index && index < _count)
        val realIndex = if (_cachedRangeMin < 0) {
            binarySearch(0, _arrayCount - 1, index)
        } else if (index >= _cachedRangeMin) {
            if (index < _cachedRangeMax) {
                - (_cachedRangeInnerIndex + 1)
            } else if (index == _cachedRangeMax) {
                _cachedRangeInnerIndex
            } else {
                binarySearch(_cachedRangeInnerIndex + 1, _arrayCount - 1, index)
            }
        } else {
            binarySearch(0, _cachedRangeInnerIndex - 1, index)
        }
        // A miss comes back as -(x+1), where x is the first entry whose start exceeds index, and
        // maps to x-1. With starts [0,5,9] and index 7, the scan stops at x=2 and returns -3,
        // which yields entry 1.
        return if (realIndex < 0) {
            -realIndex - 2
        } else {
            //index等于某个数组元素值
            realIndex
        }
    }

    //根据每次读取的字节块(这里选64字节)
    private val _L1Count = 64 / (2 + _intBytes)

    /**
     * @param lo inclusive
     * @param hi inclusive
     */
    private fun binarySearch(lo: Int, hi: Int, target: Int): Int {
        var low = lo
        var high = hi
        _cachedRangeMin = target
        // Halves the range while more than _L1Count entries remain, then scans linearly. _L1Count
        // is the number of entries that fit in 64 bytes, which is 16 when _intBytes is 2.
        while (low + _L1Count <= high) {
            //当low<=mid<=high
            val mid = (low + high) ushr 1
            val middleValue = readIndex(mid)
            if (middleValue < target) {
                low = mid + 1
            } else if (middleValue <= target) {
                //目标在mid块之间
                _cachedRangeMax = _cachedRangeMin
                _cachedRangeInnerIndex = mid
                return mid
            } else {
                high = mid - 1
            }
        }
        //剩余区间顺序查找
        var x = low
        while (x <= high) {
            val value = readIndex(x)
            if (value < target) {
                x++
            } else {
                _cachedRangeMax = value
                return if (value == target) {
                    _cachedRangeInnerIndex = x
                    x
                } else {
                    break
                }
            }
        }
        // The scan passed high without finding a larger start, so the next run's start is read
        // directly, or Int.MAX_VALUE is used when no run follows.
        if (x > high) {
            _cachedRangeMax = if (x < _arrayCount) {
                readIndex(x)
            } else {
                Int.MAX_VALUE
            }
        }
        _cachedRangeInnerIndex = x
        return -(x + 1)
    }

    /**
     * 读取数组索引
     * @param arrayIndex 数组索引>=0
     */
    private fun readIndex(arrayIndex: Int): Int {
        //第一个值为0，不写
        return if (arrayIndex == 0) 0 else _buffer.getShort(_offset + arrayIndex * (2 + _intBytes)).toIntNoNegative()
    }

    /**
     * Scratch bytes shared by every readValue and add call on this instance.
     */
    private val _bytes = ByteArray(3)

    /**
     * @param arrayIndex 大于等于0
     */
    private fun readValue(arrayIndex: Int): Int {
        //前两个字节，表示结束位置
        return getIntValue(_offset + arrayIndex * (2 + _intBytes) + 2, _intBytes, _bytes)
    }

    override fun add(value: Int, owner: RunLengthMutableListInt): RunLengthSegment {
        // A value equal to the last run's value only lengthens that run through _count++.
        if (value != lastValue) {
            // With _intBytes 2 the limit is 65536*2/4 - 1 = 32767. Beyond it, the whole segment is
            // rewritten in the simple format and value is added there.
            if (_arrayCount > _maxArrayCount) {
                //todo: 考虑同时支持RunLengthArraySegment和RunLengthSimpleSegment，特定pattern可根据人的设定设为什么格式，或者在写入时增加计算数
                val newSegment: RunLengthSegment = switchToSimple(owner)
                return newSegment.add(value, owner)
            }
            val position = _offset + _arrayCount * (2 + _intBytes)
            if (position + 2 + _intBytes > _buffer.capacity) {
                //剩余空间不足
                owner.resize(position + 2 + _intBytes)
            }
            // The first run's start is implicitly 0 and its slot holds the run count, so no start
            // is written for it. Adding 7,7,7,3 gives the starts [0,3].
            if (_count > 0) {
                _buffer.putShort(position, _count.toShort())
            }
            val valuePos = position + 2
            putIntValue(value, valuePos, _intBytes, _bytes)
            _arrayCount++
            _lastValue = value
            // A new run changes the last range boundary, so the cache is emptied; its upper bound
            // may have been Int.MAX_VALUE.
            _cachedRangeMin = -1
        }
        _count++
        return this
    }

    /**
     * -1 means the last value has not been loaded yet; lastValue then reads it from the last
     * entry.
     */
    private var _lastValue = -1

    private val lastValue: Int
        get() {
            if (_lastValue < 0 && _arrayCount > 0) {
                _lastValue = readValue(_arrayCount - 1)
            }
            return _lastValue
        }

    /**
     * Only the run count is written here; add writes the entries directly.
     */
    override fun flush() {
        _buffer.putShort(_offset, _arrayCount.toShort())
    }

    override val nextSegmentOffset: Long
        get() = _offset + _arrayCount * (2 + _intBytes)

    /**
     * 数组元素过多时，切换为简单段编码
     */
    private fun switchToSimple(owner: RunLengthMutableListInt): RunLengthSegment {
        // All values are copied out first, because the new segment writes over the same bytes
        // starting at _offset.
        val values = getValuesCache(_count)
        var i = 0
        for (v in this) {
            values[i++] = v
        }
        var newSegment: RunLengthSegment = RunLengthSimpleSegment(_buffer, _offset, _currentAdapter, 0)
        // add may return a different segment, so its result replaces newSegment on every step.
        for (i in 0..<_count) {
            newSegment = newSegment.add(values[i], owner)
        }
        releaseValuesCache(values)
        return newSegment
    }

    override operator fun iterator(): IntIterator {
        return ValueIterator()
    }

    override fun createInstance(newSizeRange: DynamicSizeRange): RunLengthSegment {
        return RunLengthArraySegment(
            _buffer,
            _offset,
            newSizeRange,
            0
        )
    }

    private inner class ValueIterator : IntIterator() {
        private var _i: Int = 0
        private var _arrayI: Int = 0

        //右侧开区间
        private var _rangeMax = -1
        /**
         * _rangeMax starts at -1 so that the first call loads run 0. After that it is the
         * exclusive end of the current run: the next run's start, or _count for the last run.
         */
        private var _currentValue = -1

        override fun nextInt(): Int {
            if (_i !in 0..<_count) {
                throw IndexOutOfBoundsException()
            }
            if (_i >= _rangeMax) {
                nextRange()
            }
            _i++
            return _currentValue
        }

        //读取下一段的值和结束位置
        private fun nextRange() {
            _currentValue = readValue(_arrayI)
            _arrayI++
            _rangeMax = if (_arrayI < _arrayCount) {
                readIndex(_arrayI)
            } else {
                _count
            }
        }

        override fun hasNext(): Boolean = _i in 0..<_count

    }

    /**
     * end is inclusive. For starts [0,5,9] with _count 12, batchGet(3, 10) writes 2 values from
     * run 0, 4 from run 1 and 2 from run 2, starting at result[destPos].
     */
    override fun batchGet(start: Int, end: Int, result: IntArray, destPos: Int) {
        var startArrayIndex = getArrayIndex(start)
        var rangMax = 0
        var currentValue = 0
        var index = start
        while (index <= end) {
            currentValue = readValue(startArrayIndex)
            startArrayIndex++
            rangMax = if (startArrayIndex < _arrayCount) {
                val nextArrayIndex = readIndex(startArrayIndex)
                if (nextArrayIndex <= end) {
                    nextArrayIndex
                } else {
                    end + 1
                }
            } else {
                end + 1
            }
            for (i in (destPos + (index - start))..<(destPos + (rangMax - start))) {
                result[i] = currentValue
            }
            index = rangMax
        }
    }


    companion object {
        /**
         * Holds at most one spare array. getAndSet(null) hands it to a single caller, and a
         * released array is kept only when the slot is empty.
         */
        private val _valuesArrayCache = AtomicReference<IntArray?>()

        private fun getValuesCache(size: Int): IntArray {
            var valuesArray = _valuesArrayCache.getAndSet(null)
            // A missing or too short cached array is replaced by a new array of exactly size.
            if (valuesArray == null || valuesArray.size < size) {
                valuesArray = IntArray(size)
            }
            return valuesArray
        }

        private fun releaseValuesCache(valuesArray: IntArray) {
            _valuesArrayCache.compareAndSet(null, valuesArray)
        }
    }
}
