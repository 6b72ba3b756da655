/*
 * Looks up row values in a run-keyed segment: entry k holds the first row index of a run
 * (readIndex) and the value shared by that run (readValue). Subclasses supply the entry layout,
 * the entry count and a linear-scan threshold. A lookup finds the entry whose run covers a row. It
 * caches the last found run, so ascending accesses usually skip the search, and falls back to a
 * short sequential scan and then a binary search. switchSegment clears that cache, so it must be
 * called before reading a new buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

sealed class MinSegmentRK : AbstractMinSegment() {

    /**
     * Width below which binarySearch stops halving and scans the remaining entries one by one.
     */
    protected abstract fun getCpuL1CacheCount(): Int

    /**
     * arrayIndex 从 0 开始计数
     * @return 对应下标的行索引值
     */
    protected abstract fun readIndex(buffer: IByteBuffer, arrayIndex: Int): Int

    /**
     * arrayIndex 从 0 开始计数
     * @return 对应下标的值
     */
    protected abstract fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int

    /**
     * 初始化设置对应的数据
     */
    protected var rkArrayCount: Int
        get() = _rkArrayCount
        set(value) { _rkArrayCount = value }

    private var buffer  = EmptyByteBuffer as IByteBuffer

    /**
     * The cached bounds refer to the old buffer, so they are reset; `_lastLiIndex` = Int.MAX_VALUE
     * sends the next lookup to firstSearch.
     */
    override fun switchSegment(newBuffer: IByteBuffer) {
        this.buffer = newBuffer
        this._lastLiIndex = Int.MAX_VALUE
        this._lastHiIndex = -1
        this._lastArrayIndex = -1
    }

    override fun get(segmentRowIndex: Int): Int {
        val b = buffer
        val rkIndex = getArrayIndex(b, segmentRowIndex)
        return readValue(b,rkIndex)
    }

    override fun batchGet(startSegmentRowIndex: Int,
                          endSegmentRowIndex: Int,
                          result: IntArray,
                          destPos: Int) {
        val b = buffer
        // Only this first lookup goes through the cache; after it, runs are advanced one entry at
        // a time.
        var startArrayIndex = getArrayIndex(b, startSegmentRowIndex)
        var rangMax = 0
        var currentValue = 0
        val arrayCount = _rkArrayCount
        var index = startSegmentRowIndex
        while (index <= endSegmentRowIndex){
            currentValue = readValue(b, startArrayIndex)
            // The run end is the next entry's start, clipped to endSegmentRowIndex + 1. For
            // example, with starts [0,10,25], values [7,8,9] and rows 5..12, the first pass fills
            // rows 5..9 with 7 and the second fills rows 10..12 with 8.
            rangMax = if( ++startArrayIndex < arrayCount) {
                // 下一段的起始行索引即为当前段的结束边界
                val nextArrayIndex = readIndex(b, startArrayIndex)
                if(nextArrayIndex <= endSegmentRowIndex) nextArrayIndex else endSegmentRowIndex + 1
            } else endSegmentRowIndex + 1
            val i = destPos + (rangMax - startSegmentRowIndex)
            for (i1 in destPos + (index - startSegmentRowIndex)  until i) {
                result[i1] = currentValue
            }
            index = rangMax
        }
    }

    /**
     * Stays -1 until a subclass assigns rkArrayCount.
     */
    private var _rkArrayCount = -1
    private var _lastLiIndex = Int.MAX_VALUE  //缓存区间的下界（上次查找的行索引）
    private var _lastHiIndex = -1  //缓存区间的上界（查找时读到的 >= targetIndex 的行索引）
    private var _lastArrayIndex = -1 //缓存区间对应的数组下标

    /**
     * Inside [_lastLiIndex, _lastHiIndex) the cached run is reused. At exactly _lastHiIndex the
     * row starts the next run. Beyond it, the search resumes after the cached entry. Below
     * _lastLiIndex, the search restarts from entry 0.
     */
    private fun getArrayIndex(buffer: IByteBuffer, index: Int) : Int {
        val realIndex =
            if(index >= _lastLiIndex) {
                //命中缓存区间或紧随其后的一段，否则从前一次的位置开始往后搜索。
                if(index < _lastHiIndex) { _lastArrayIndex }
                else if(index == _lastHiIndex) { _lastArrayIndex + 1 }
                else sequentialSearch(buffer, _lastArrayIndex + 1, _rkArrayCount, index)
            }
            else {
                // 在缓存区间之前，从头开始搜索
                firstSearch(buffer, index)
            }
        return realIndex
    }

    private fun firstSearch(buffer: IByteBuffer, targetIndex: Int) : Int {
        // 行索引为 0 时直接对应第一个元素
        return if(targetIndex == 0) { resetArrayIndexCache(0,0, 0) } else sequentialSearch(buffer, 0, _rkArrayCount, targetIndex)
    }

    /**
     * Stores the target as the new lower bound and the found entry's start as the upper bound. It
     * returns arrayIndex when that start equals the target; otherwise the target lies in the run
     * before, so arrayIndex - 1 is returned.
     */
    private fun resetArrayIndexCache(arrayIndex: Int, index: Int, targetIndex: Int):Int {
        this._lastLiIndex = targetIndex
        val i: Int
        if (index > targetIndex) {
            this._lastHiIndex = index
            this._lastArrayIndex = arrayIndex - 1
            i = arrayIndex - 1
        } else {
            this._lastHiIndex = index
            this._lastArrayIndex = arrayIndex - 1
            i = arrayIndex
        }
        return i
    }

    /**
     * Checks up to 8 entries after `lo`. For example, with starts [0,10,25,40] and target 12,
     * entry 1 (10) is too small and entry 2 (25) matches, so it returns 1 and caches rows 12..24
     * to entry 1.
     */
    private fun sequentialSearch(buffer: IByteBuffer,
                                 lo: Int,
                                 hi: Int,
                                 targetIndex: Int): Int {
        // 先顺序搜索最多 8 个元素
        val high = minOf(lo + 8, hi)
        for (i in lo + 1..high) {
            val index= readIndex(buffer, i)
            if (index >= targetIndex) {
                return resetArrayIndexCache(i, index, targetIndex)
            }
        }
        // 顺序搜索后，在用二分法。
        return binarySearch(buffer, high, hi, targetIndex)
    }

    /**
     * Halves the range while it is wider than getCpuL1CacheCount and returns early on an exact
     * start match. Then it scans the narrowed range for the first start >= target.
     */
    private fun binarySearch(buffer: IByteBuffer,
                             lo: Int,
                             hi: Int,
                             targetIndex: Int): Int {
        var low = lo
        var high = hi
        val l1Count = getCpuL1CacheCount()
        // 二分查找
        while (low + l1Count < high) {
            val mid = (low + high) ushr 1
            val index = readIndex(buffer, mid)
            val i = index.compareTo(targetIndex)
            if (i < 0) { low = mid + 1 }
            else if (i <=  0) {
                // 相等
                return resetArrayIndexCache(mid, index, targetIndex)
            }
            else { high = mid - 1 }
        }
        // 利用 CPU L1 缓存为单位
        while (low <= high) {
            val index =readIndex(buffer, low)
            if (index >= targetIndex){
                return resetArrayIndexCache(low, index, targetIndex)
            }
            low++
        }
        return resetArrayIndexCache(low, readIndex(buffer, low), targetIndex)
    }
}
