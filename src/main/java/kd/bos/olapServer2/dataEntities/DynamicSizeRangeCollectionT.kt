/*
 * Keeps ordered ranges that split every index from 0 upward into stretches with their own element
 * byte size, the last range always open-ended. add and addOrUpdate cut that open-ended range at
 * the new start and append a new open-ended range whose bytes follow straight after it, so byte
 * positions stay contiguous. getRange finds the range holding an index and caches its answer,
 * which both adders clear.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.tools.Res

abstract class DynamicSizeRangeCollectionT<T: DynamicSizeRange> : Iterable<T> {

    /**
     * Every entry comes from createRange, so elementData can cast it back to T.
     */
    private var items: Array<DynamicSizeRange> = emptyArray()

    private fun elementData(index: Int): T {
        var range = items[index]
        return range as T
    }

    protected abstract fun createRange(start: Long, length: Long, elementByteSize: Int, position: Long): T

    fun add(start: Long, elementSize: Int) {
        require(elementSize > 0)

        if (items.count() == 0) {
            require(start == 0L)

            this.items = arrayOf(createRange(0, Long.MAX_VALUE, elementSize, 0))
        } else {
            val last = items[items.count() - 1]
            require(start > last.start)

            val lastChanged = createRange(last.start, start - last.start, last.elementByteSize, last.position)
            // The new range starts at the byte where the cut range ends: with the last range at 0
            // and 1-byte elements, add(1000, 2) places it at byte 1000, and a later add(5000, 3)
            // places the next at 1000 + 2*4000 = 9000.
            val lastNew = createRange(start, Long.MAX_VALUE, elementSize, last.position + last.elementByteSize * lastChanged.length)
            // Builds an array one longer: earlier entries are copied, the old last slot gets the
            // cut range and the new slot gets the new range.
            this.items = (0 until items.count() + 1).map{
                if (it == items.count() - 1)
                    lastChanged
                else
                    if (it == items.count())
                        lastNew
                    else
                        items[it]
            }.toTypedArray()
        }

        // The cached range may be the replaced last range with its old open end, so it is dropped.
        this._lastGetRange = null
    }

    fun addOrUpdate(start: Long, elementSize: Int) {
        require(elementSize > 0)

        if (items.count() == 0) {
            require(start == 0L)

            this.items = arrayOf(createRange(0, Long.MAX_VALUE, elementSize, 0L))
        } else {
            val last = items[items.count() - 1]
            require(start >= last.start)

            if (start == last.start) {
                // An equal start only changes the last range's element size, keeping its position
                // and open end, and writes it into the existing array.
                val lastChanged = createRange(start, last.length, elementSize, last.position)
                items[items.count() - 1] = lastChanged
            } else {
                val lastChanged = createRange(last.start, start - last.start, last.elementByteSize, last.position)
                val lastNew = createRange(start, Long.MAX_VALUE, elementSize, last.position + last.elementByteSize * lastChanged.length)
                this.items = (0 until items.count() + 1).map{
                    if (it == items.count() - 1)
                        lastChanged
                    else
                        if (it == items.count())
                            lastNew
                        else
                            items[it]
                }.toTypedArray()
            }
        }

        this._lastGetRange = null
    }

    val count: Int
        get() = items.count()

    operator fun get(rangeIndex: Int): T {
        return elementData(rangeIndex)
    }

    // LastGetRange != null：Thread Unsafe
    private var _lastGetRange: T? = null

    fun getRange(index: Long): T {
        if (!(_lastGetRange == null) && _lastGetRange!!.include(index))
            return _lastGetRange!!
        else {
            var _last: T
            // One to three ranges are checked directly, newest first, with range 0 as the
            // fallback; more ranges use a binary search.
            if (items.count() == 3) {
                _last = getRangeFor3(index)
            } else {
                if (items.count() == 2) {
                    _last = if (items[1].include(index)) elementData(1) else elementData(0)
                } else {
                    if (items.count() == 1) {
                        _last = elementData(0)
                    } else {
                        if (items.count() != 0) {
                            _last = getRangeForOther(index)
                        } else {
                            throw Res.getRuntimeException(Res.dynamicSizeRangeCollectionTException_1)
                        }
                    }
                }
            }

            _lastGetRange = _last
            return _last
        }
    }

    /**
     * Binary search relies on starts increasing and ranges not overlapping; an index in no range,
     * such as a negative one, throws.
     */
    private fun getRangeForOther(index: Long): T {
        var low = 0
        var high = items.count() - 1
        var mid = 0
        var item: DynamicSizeRange? = null

        while (low <= high) {
            mid = (low + high) / 2
            item = items[mid]

            if (index < item!!.start) {
                high = mid - 1
            } else if (item.include(index)) {
                return item as T
            } else {
                low = mid + 1
            }
        }

        throw Res.getRuntimeException(Res.commonException_3)
    }

    private fun getRangeFor3(index: Long): T {
        if (items[2].include(index))
            return elementData(2)

        if (items[1].include(index))
            return elementData(1)

        return elementData(0)
    }

    public fun build(twoStart: Long, threeStart: Long, fourStart: Long)
    {
        // Adds ranges with 1- to 4-byte elements; a negative start skips that size, and a 1-byte
        // range at 0 is added unless some start is 0. Example: build(100, 200, -1) gives [0,100)
        // at 1 byte, [100,200) at 2 and [200, end) at 3.
        if (twoStart != 0L && threeStart != 0L && fourStart != 0L)
            add(0, 1)
        if (twoStart >= 0)
            add(twoStart, 2)
        if (threeStart >= 0)
            add(threeStart, 3)
        if (fourStart >= 0)
            add(fourStart, 4)
    }

    override fun iterator(): Iterator<T> {
        return items.iterator() as Iterator<T>
    }
}
