/*
 * Enumerates a Cartesian product of per-slot member choices by writing each combination in place
 * into the shared `resultArray`. Setters install one step per slot, or write a fixed value and
 * clear the step. `build` links map rules onto a copy of the steps, drops empty slots, and returns
 * an iterator that works like an odometer: the last step advances first, and each step that wraps
 * back to its first value carries into the step before it. Callers read `resultArray` after every
 * `next()` that returns true, and `sequenceCount` gives the product of the linked step capacities.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigInteger

import kd.bos.olapServer2.collections.IIterator

import kotlin.collections.IntIterator

/// 以便很片段地取出所有笛卡尔积成员
class IntArraySequenceBuilder (val resultArray: IntArray) {
    /**
     * Holds one step per slot; null means the slot keeps a fixed value. Positions follow the
     * current order, which `reverse` may have flipped.
     */
    private val _stepItems: Array<MemberStep?> = arrayOfNulls(resultArray.size)
    // Map rules join the step of their source slot when the steps are linked, so a rule may be set
    // before or after the value of its source.
    private val _mapItems = ArrayList<(Array<MemberStep?>) -> Unit>()
    /**
     * Lets map rules find their source step after `reverse`; indexes into `resultArray` itself
     * never move.
     */
    private var _isReversed = false

    fun setFixedValue(index: Int, value: Int): IntArraySequenceBuilder {
        _stepItems[index] = null
        resultArray[index] = value
        return this
    }

    /**
     * Example: `setRangeValue(0, 5, 3)` installs a backward step producing 5, 4, 3; equal bounds
     * become a fixed value.
     */
    fun setRangeValue(index: Int, start: Int, end: Int): IntArraySequenceBuilder {
        if (end == start) {
            this.setFixedValue(index, start)
        } else if (start > end) {
            _stepItems[index] = BackwardRangeStep(resultArray, index, start, end)
        } else {
            _stepItems[index] = ForwardRangeStep(resultArray, index, start, end)
        }
        return this
    }

    fun setArrayValue(index: Int, values: IntArray): IntArraySequenceBuilder {
        // A single value becomes fixed; an empty array fails the `require` below.
        if (values.count() == 1) {
            this.setFixedValue(index, values[0])
        } else {
            require(values.any())
            _stepItems[index] = ArrayStep(resultArray, index, values)
        }
        return this
    }

    fun setMapValue(fromIndex: Int, targetIndex: Int, mapCount: Int, mapFunc: (Int, IntArray) -> Unit): IntArraySequenceBuilder {
        // to.fragment//map(from.fragment)
        _mapItems.add { steps ->
            val slot = if (_isReversed) steps.size - 1 - fromIndex else fromIndex
            // The map step replaces the source slot's step and drives it, writing into
            // `targetIndex`. It reads `resultArray[fromIndex]` unadjusted, because reversing moves
            // only steps, not results.
            steps[slot] = MapStep(resultArray, steps[slot], fromIndex, targetIndex, mapCount, mapFunc)
        }
        return this
    }

    fun setIteratorValue(index: Int, values: Iterable<Int>, valuesSize: Int): IntArraySequenceBuilder {
        _stepItems[index] = IteratorStep(resultArray, index, values, valuesSize)
        return this
    }

    /**
     * Only reorders the steps, so the slot that varies fastest becomes the first one instead of
     * the last.
     */
    fun reverse(): IntArraySequenceBuilder {
        _stepItems.reverse()
        _isReversed = !_isReversed
        return this
    }

    /**
     * Links into a copy, so `_stepItems` stays unwrapped and each call builds fresh map steps.
     * Constructing them runs `mapFunc` and writes into `resultArray`, even when called from
     * `sequenceCount`.
     */
    private fun linkSteps(): Array<MemberStep?> = _stepItems.copyOf().also { steps -> _mapItems.forEach { it(steps) } }

    fun build(): IIterator {
        require(resultArray.any())
        val stepItems = linkSteps().filterNotNull().toTypedArray()
        return IntArraySequence(stepItems)
    }

    /**
     * BigInteger keeps the product from overflowing. Example: a range 1..3 (capacity 3) and a
     * four-value array give 12. With no steps the count is 1.
     */
    val sequenceCount: BigInteger
        get () {
            var sum = BigInteger.ONE
            linkSteps().forEach {
                if (it != null) {
                    sum *= BigInteger.valueOf(it.capacity.toLong())
                }
            }
            return sum
        }

    // 成员笛卡尔积有如下特征：
    // 最后一个轮询区间首先遍历
    private class IntArraySequence(private val stepItems: Array<MemberStep>) : IIterator {
        /// 0: 开始，1: 遍历中, -1: 结束
        private var states = 0
        /**
         * Is -1 when every slot is fixed, which makes the first `next` the only one.
         */
        private val rangeSize = stepItems.size - 1

        override fun next(): Boolean {
            when(states) {
                // Step constructors have already written the first combination, so the first call
                // reports it without advancing anything.
                0 -> {
                    // 初始化
                    states = if (rangeSize < 0) -1 else 1
                    return true
                }
                1 -> {
                    // 遍历中
                    if (!stepItems[rangeSize].next()) {
                        return true
                    }
                    // Carry: each earlier step advances only while every later step has just
                    // wrapped.
                    for (i in (rangeSize - 1) downTo 0) {
                        if (!stepItems[i].next()) {
                            return true
                        }
                    }

                    // Every step has wrapped back to its first value, so all combinations have
                    // been produced.
                    states = -1
                    return false
                }
                else /*-1*/ -> return false
            }
        }
    }

    /**
     * Step contract: `next` returns false after moving to a new value and true after wrapping back
     * to its first value. `capacity` is the number of values in one cycle.
     */
    private abstract class MemberStep(private val resultArray: IntArray, private val resultIndex: Int) {
        protected fun setResult(value: Int) {
            resultArray[resultIndex] = value
        }

        abstract val capacity: Int

        abstract operator fun next(): Boolean
    }

    private class ForwardRangeStep (resultArray: IntArray, resultIndex: Int, private val start: Int, private val end: Int) : MemberStep(resultArray, resultIndex) {
        init {
            if (start > end) {
                throw IllegalArgumentException()
            }
            setResult(start)
        }

        private var currentValue = start
        /**
         * Example: start 1, end 3 gives calcEnd 2. The values run 1, 2, 3; then currentValue 3 >
         * 2, so the step resets to 1 and returns true.
         */
        private val calcEnd: Int = end - 1

        override val capacity: Int
            get() {
                return end - start + 1
            }

        override operator fun next(): Boolean {
            if (currentValue > calcEnd) {
                currentValue = start
                setResult(start)
                return true
            } else {
                setResult(++currentValue)
                return false
            }
        }
    }

    private class BackwardRangeStep (resultArray: IntArray, resultIndex: Int, private val start: Int, private val end: Int) : MemberStep(resultArray, resultIndex)
    {
        init {
            if (start < end) {
                throw IllegalArgumentException()
            }
            setResult(start)
        }

        private var currentValue = start
        /**
         * Example: start 5, end 3 gives calcEnd 4. The values run 5, 4, 3; then 3 < 4, so the step
         * resets to 5 and returns true.
         */
        private val calcEnd: Int = end + 1

        override val capacity: Int
            get() {
                return start - end + 1
            }

        override operator fun next(): Boolean
        {
            if (currentValue < calcEnd) {
                currentValue = start
                setResult(currentValue)
                return true
            } else {
                setResult(--currentValue)
                return false
            }
        }
    }

    private class ArrayStep (resultArray: IntArray, resultIndex: Int, private val values: IntArray) : MemberStep(resultArray, resultIndex) {
        init {
            if (values.isEmpty()) {
                throw IllegalArgumentException()
            }
            setResult(values[0])
        }

        private var currentIndex = 0
        private val calcEnd: Int  = values.size - 1

        override val capacity: Int
            get() {
                return values.size
            }

        override operator fun next(): Boolean
        {
            if (currentIndex >= calcEnd) // 扫描到达最后一项时重置到初始位置
            {
                currentIndex = 0
                setResult(values[0])
                return true
            }

            setResult(values[++currentIndex])
            return false
        }
    }

    /**
     * Emits `mapCount` values per source value. Once they are used up, it advances the source step
     * and maps again. It reports a wrap only when the source wraps too, or at once if there is no
     * source.
     */
    private class MapStep (private val resultArray: IntArray, private val _sourceStepItem: MemberStep?, private val fromIndex: Int, targetIndex: Int, private val mapCount: Int, private val mapFunc: (Int, IntArray) -> Unit) : MemberStep(resultArray, targetIndex) {

        // 因为mapCount可以大于1，
        // 所以需要把个来源生成的这mapCount个成员暂时保存起来
        // 这些成员会逐个输出，直至下个来源变化中
        private val values = IntArray(mapCount)
        private var currentMapIndex: Int = 0
        private val mapEnd: Int = mapCount - 1
        init {
            // Relies on the source step's constructor having already written its first value into
            // `resultArray[fromIndex]`.
            mapFunc(resultArray[fromIndex], values)
            setResult(values[0])
        }

        override val capacity: Int
            get() {
                // Example: a source of capacity 3 with `mapCount` 2 gives 6.
                return _sourceStepItem?.run { capacity * mapCount } ?: mapCount
            }

        override operator fun next(): Boolean
        {
            if (currentMapIndex < mapEnd) {
                // 输出当前结果
                setResult(values[++currentMapIndex])
                return false
            }

            // 从源中重新生成值
            if (_sourceStepItem != null && !_sourceStepItem.next()) {
                currentMapIndex = 0
                mapFunc(resultArray[fromIndex], values)
                setResult(values[0])
                return false
            }

            // The source has wrapped (or is absent), so `resultArray[fromIndex]` holds its first
            // value again and the mapping restarts from there.
            currentMapIndex = 0
            mapFunc(resultArray[fromIndex], values)
            setResult(values[0])
            return true
        }
    }

    /**
     * `capacity` comes from `valuesSize` as given; the values are never counted.
     */
    private class IteratorStep (resultArray: IntArray, resultIndex: Int, private val values: Iterable<Int>, private val valuesSize: Int) : MemberStep(resultArray, resultIndex) {
        // ArrayStep等可以用遍历游标替代
        // IteratorStep必须每次State重置时需要重置Iterator
        // 否则Iterator可能变为越界
        private lateinit var currentItr: IntIterator

        init {
            currentItr = resetItr()
        }

        override val capacity: Int
            get() = valuesSize

        private fun resetItr():IntIterator {
            val itr = values.iterator()
            // Throws when the iterable yields no values or its iterator is not an `IntIterator`.
            if (itr is IntIterator && itr.hasNext()) {
                currentItr = itr
                setResult(itr.nextInt())
                return itr
            }
            throw IllegalArgumentException()
        }

        override operator fun next(): Boolean
        {
            if (currentItr.hasNext()) {
                // 输出当前结果
                setResult(currentItr.nextInt())
                return false
            }

            // 从源中重新生成值
            resetItr();
            return true;
        }
    }
}
