/*
 * Holds a set of non-negative ints as a chain of filter objects, each swapped for a richer one
 * when `add` needs it: empty, then one value, then two values, then a 64-bit word, a bitset over
 * the static range, a hash set, or a bitset plus hash set. Each `add` replaces `_current` with
 * whatever the current filter returns, which may be itself after an in-place update. Callers test
 * single values, or up to 64 consecutive array values at once as a bitmask. Black-list access
 * wraps the current filter in an inverting proxy.
 */
package kd.bos.olapServer2.collections

/**
 * 一个在Array集合中快速过滤数值的自适应过滤器。
 * 如果写入的数值超出了当前使用的算法的效率范围，将会升级为其他过滤器，兼容之前的所有数值，升级不可逆。
 */
class NumberSetFilter(staticCount: Int){
    /**
     * Static range rounded up to a multiple of 64, so bitsets fill whole words; 0 stays 0 and
     * sends all values past the two-value stage to the hash-based filters.
     */
    private val _staticCount: Int
    private var _current :AbstractNumberSetFilter
    /**
     * 设置静态过滤范围。
     */
    init{
        require(staticCount >= 0)
        // For example, 100 gives ((99)/64+1)*64 = 128, and 64 stays 64.
        _staticCount= if (staticCount == 0) 0 else ((staticCount - 1) / 64 + 1) * 64
        _current = AlwaysFalseFilter(_staticCount)
    }
    /**
     * 添加要匹配的数值。
     */
    fun add(index: Int) {
        require(index >= 0)
        // The returned filter may be a new instance holding all earlier values, so the field must
        // be reassigned.
        _current = _current.add(index)
    }
    /**
     * 匹配指定的数值。
     */
    fun get(index: Int): Boolean {
        return _current.match(index)
    }

    /**
     * 逆向匹配指定的数值。
     */
    fun getReverse(index: Int): Boolean {
        return !_current.match(index)
    }

    /**
     * 获取白名单过滤器实例。
     */
    val whiteListFilter: INumberSetFilter
        get() = _current

    /**
     * 获取黑名单过滤器实例。
     */
    val blackListFilter: INumberSetFilter
        get() = if (isEmpty()) AlwaysTrueFilter else (ReverseNumberSetFilter(_current))

    /**
     * 是否没有任何过滤值。
     */
    fun isEmpty(): Boolean {
        return _current is AlwaysFalseFilter;
    }

    //#region Static Types

    /**
     * 对数据过滤集的逆向代理。
     */
    private class ReverseNumberSetFilter(private val numberSetFilter: INumberSetFilter) : INumberSetFilter {

        /**
         * @inheriteddoc
         */
        override fun match(value: Int): Boolean {
            return !numberSetFilter.match(value);
        }

        /**
         * @inheriteddoc
         */
        override fun match(values: IntArray, start:Int, size:Int): Long {
            // Inverts all 64 bits, so for a size below 64 the bits at and above size also come
            // back set.
            return numberSetFilter.match(values, start, size).inv()
        }
    }

    /**
     * 静态范围过滤器。
     */
    private abstract class AbstractNumberSetFilter(val staticCount: Int) : INumberSetFilter{

        /**
         * 匹配多个数值。
         */
        final override fun match(values: IntArray, start:Int, size:Int): Long
        {
            // Bit i of the result stands for values[start+i], so at most 64 values fit in one
            // Long.
            require(start + size <= values.size && size <= 64)
            return matchCore(values, start, size);
        }

        abstract fun matchCore(values: IntArray, start:Int, size:Int): Long

        /**
         * Returns the filter that should replace this one after adding the value.
         */
        abstract fun add(index: Int): AbstractNumberSetFilter;
    }
    /**
     * 始终匹配的过滤器。
     */
    private object AlwaysTrueFilter : INumberSetFilter{

        override fun match(value: Int): Boolean {
            return true;
        }

        override fun match(values: IntArray, start:Int, size:Int): Long {
            // All 64 bits set.
            return -1L;
        }
    }
    /**
     * 始终不匹配的过滤器。
     */
    private class AlwaysFalseFilter(staticCount: Int) : AbstractNumberSetFilter(staticCount)
    {
        /**
         * @inheriteddoc
         */
        override fun match(value: Int): Boolean{
            return false;
        }

        /**
         * @inheriteddoc
         */
        override fun matchCore(values: IntArray, start:Int, size:Int): Long
        {
            return 0;
        }

        /**
         * @inheriteddoc
         */
        override fun add(index: Int):AbstractNumberSetFilter {
            // The first added value always moves to a one-element filter.
            return OneElementFilter(index, staticCount);
        }
    }
    /**
     * 匹配单个数值的过滤器。
     */
    private class OneElementFilter :AbstractNumberSetFilter
    {
        private val item: Int;

        constructor(item: Int, staticCount: Int) : super(staticCount)
        {
            this.item = item;
        }

        /**
         * @inheriteddoc
         */
        override fun match(value: Int): Boolean{
            return (value == item);
        }

        /**
         * @inheriteddoc
         */
        override fun matchCore(values: IntArray, start:Int, size:Int): Long
        {
            var flag=0L
            for( i in 0 until size){
                if (values[start+i] == item) flag = flag or (1L shl i)
            }
            return flag;
        }

        /**
         * @inheriteddoc
         */
        override fun add(index: Int):AbstractNumberSetFilter {
            // A duplicate keeps this instance, and a new value moves to the two-element filter.
            return if(match(index)) this else TwoElementFilter(item, index, staticCount);
        }
    }
    /**
     * 匹配两个数值的过滤器。
     */
    private class TwoElementFilter :AbstractNumberSetFilter
    {
        private val first: Int;
        private val second:Int;

        constructor(first: Int, second: Int, staticCount:Int) : super(staticCount)
        {
            this.first = first;
            this.second = second;
        }

        /**
         * @inheriteddoc
         */
        override fun match(value: Int): Boolean{
            return (value == first || value == second);
        }

        /**
         * @inheriteddoc
         */
        override fun matchCore(values: IntArray, start:Int, size:Int): Long
        {
            var flag=0L
            for( i in 0 until size){
                if (values[start+i] == first || values[start + i] == second) flag = flag or (1L shl i)
            }
            return flag;
        }

        /**
         * @inheriteddoc
         */
        override fun add(index: Int):AbstractNumberSetFilter {
            // Picks the cheapest structure that can hold all three values.
            if (match(index)) return this;
            //更新范围，并构建新的过滤器
            var next: AbstractNumberSetFilter;
            // All three values fit in one word: needs staticCount of at least 64, so a later value
            // below staticCount can still move to a bitset.
            if (staticCount >= 64 && first < 64 && second < 64 && index < 64) {
                val result = Int64Filter(staticCount);
                result[first] = true;
                result[second] = true;
                result[index] = true;
                next = result;
            } else if (first < staticCount && second < staticCount && index < staticCount) {
                val result = BitSetFilter(staticCount);
                result[first] = true;
                result[second] = true;
                result[index] = true;
                next = result;
            } else if (first >= staticCount && second >= staticCount && index >= staticCount) {
                val result = HashSetFilter(staticCount);
                result[first] = true;
                result[second] = true;
                result[index] = true;
                next = result;
            } else {
                // Values fall on both sides of staticCount; for example, with staticCount 128, the
                // values 3, 70 and 200 land here, with 3 and 70 in the bitset and 200 in the hash
                // set.
                val result = DynamicFilter(
                        BitSetFilter(staticCount),
                        HashSetFilter(staticCount),
                        staticCount);
                result[first] = true;
                result[second] = true;
                result[index] = true;
                next = result;
            }

            //构建完成
            return next;
        }
    }
    /**
     * 搜索范围在0-64之间的数据过滤器。
     */
    private class Int64Filter(staticCount: Int) : AbstractNumberSetFilter(staticCount)
    {
        /**
         * Bit n is set when value n is in the set, for n below 64.
         */
        private var word = 0L;

        /**
         * @inheriteddoc
         */
        override fun match(value: Int) :Boolean
        {
            return value < 64 && ((word and (1L shl value)) != 0L);
        }

        /**
         * @inheriteddoc
         */
        override fun matchCore(values: IntArray, start:Int, size:Int): Long
        {
            var flag = 0L;
            for (i in 0 until size)
            {
                val value = values[start + i];
                if (value < 64)
                {
                    val `val` = word shr value;
                    // Shifting the word right by value puts that value's bit at position 0, and
                    // masking with 1 then moves it to bit i of the result.
                    flag = flag or ((`val` and 1) shl i);
                }
            }
            return flag;
        }

        /**
         * 设置指定数据的匹配性。
         */
        operator fun set(index: Int, value: Boolean) {
            require(0 <= index && index < 64)
            word = if (value)  word or ((1L shl index)) else word and ((1L shl index).inv());
        }

        /**
         * @inheriteddoc
         */
        override fun add(index: Int): AbstractNumberSetFilter
        {
            //小于64，直接添加即可
            if (index < 64)
            {
                set(index, true);
                return this;
            }
            //小于静态范围，转换为BitSetFilter
            else if (index < staticCount)
            {
                // Keeps the existing 64 values as the first word of the new bitset.
                val next = BitSetFilter(staticCount, word);
                next[index] = true;
                return next;
            }
            //转换为DynamicFilter
            else
            {
                // The value lies past the static range, so the word becomes the bitset part of a
                // dynamic filter and the value goes to its hash part.
                val next = DynamicFilter(BitSetFilter(staticCount, word), HashSetFilter(staticCount), staticCount);
                next[index] = true;
                return next;
            }
        }
    }
    /**
     * 搜索范围在0-staticCount之间的数据过滤器。
     */
    private class BitSetFilter :AbstractNumberSetFilter
    {
        private val words: LongArray

        companion object {
            /**
             * 2^6 = 64 bits per Long word, so index >> 6 selects the word.
             */
            private const val ADDRESS_BITS_PER_WORD = 6
            private fun wordIndex(bitIndex: Int): Int {
                return bitIndex shr ADDRESS_BITS_PER_WORD
            }
        }
        /**
         * 构造一个指定范围的过滤器。
         */
        constructor(count: Int) : super(count)
        {
            // Enough words for indexes 0..count-1; for example, count 128 gives wordIndex(127)+1 =
            // 2 words.
            words = LongArray(wordIndex(count - 1) + 1)
        }
        /**
         * 构造一个指定范围的过滤器，并直接设置前64位的搜索范围。
         */
        constructor(count: Int, firstWord: Long) : this(count)
        {
            words[0] = firstWord;
        }

        /**
         * @inheriteddoc
         */
        override fun match(value: Int) :Boolean
        {
            val wordIndex = wordIndex(value)
            // The JVM uses only the low 6 bits of a Long shift count, so 1L shl value picks the
            // bit within the word; for example, value 70 is word 1, bit 6.
            return wordIndex < words.size && words[wordIndex] and (1L shl value) != 0L
        }

        /**
         * @inheriteddoc
         */
        override fun matchCore(values: IntArray, start:Int, size:Int): Long
        {
            var flag = 0L;
            for (i in 0 until size)
            {
                val value = values[start + i];
                val wordIndex = wordIndex(value)

                //有效范围
                if (wordIndex < words.size)
                {
                    val `val` = words[wordIndex] shr value;
                    flag = flag or ((`val` and 1L) shl i);
                }
            }
            return flag;
        }

        /**
         * 设置指定索引的搜索范围。
         */
        operator fun set(index: Int, value: Boolean) {
            require(0 <= index && index < staticCount)
            val wordIndex = wordIndex(index)
            // Sets or clears the single bit, leaving the rest of the word unchanged.
            if (value) words[wordIndex] = words[wordIndex] or (1L shl index) else words[wordIndex] = words[wordIndex] and (1L shl index).inv()
        }

        /**
         * @inheriteddoc
         */
        override fun add(index: Int):AbstractNumberSetFilter {
            //小于静态范围，直接设置
            if (index < staticCount)
            {
                set(index, true);
                return this;
            }
            //超过静态范围，转换为DynamicFilter
            else
            {
                val hash = HashSetFilter(staticCount)
                hash[index] = true;
                // This bitset keeps its values and becomes the low part of the dynamic filter.
                return DynamicFilter(this, hash, staticCount);
            }
        }
    }
    /**
     * 搜索范围在0-inf之间的数据过滤器。
     */
    private class HashSetFilter(staticCount: Int) : AbstractNumberSetFilter(staticCount)
    {
        private val _items: IntHashSet = IntHashSet();

        /**
         * @inheriteddoc
         */
        override fun match(value: Int) :Boolean
        {
            return _items.contains(value);
        }

        /**
         * @inheriteddoc
         */
        override fun matchCore(values: IntArray, start:Int, size:Int): Long
        {
            var flag = 0L;
            for (i in 0 until size)
            {
                val value = values[start + i];
                if (_items.contains(value)) flag = flag or (1L shl i);
            }
            return flag;
        }

        /**
         * 设置指定索引的搜索范围。
         */
        operator fun set(index: Int, value: Boolean): Unit
        {
            if (value)
                _items.add(index);
            else
                _items.remove(index);
        }

        /**
         * @inheriteddoc
         */
        override fun add(index: Int):AbstractNumberSetFilter {
            //小于静态范围，转换BitSet过滤范围
            if (index < staticCount)
            {
                val set = BitSetFilter(staticCount);
                set[index] = true;
                // A value below the static range goes into a new bitset, and this hash set is kept
                // as the high part.
                return DynamicFilter(set, this, this.staticCount);
            }
            else
            {
                this[index] = true;
                return this;
            }
        }
    }
    /**
     * 搜索范围在0-inf之间的数据过滤器。
     */
    private class DynamicFilter :AbstractNumberSetFilter
    {
        private val bitSetFilter: BitSetFilter;
        private val hastSetFilter:HashSetFilter;


        constructor(bitSetFilter: BitSetFilter, hastSetFilter: HashSetFilter, staticCount:Int) : super(staticCount)
        {
            this.bitSetFilter = bitSetFilter;
            this.hastSetFilter = hastSetFilter;
        }

        /**
         * @inheriteddoc
         */
        override fun match(value: Int) :Boolean
        {
            // Values below staticCount are answered only by the bitset, all others only by the
            // hash set, so each value lives in exactly one part.
            return if (value < bitSetFilter.staticCount) bitSetFilter.match(value) else hastSetFilter.match(value);
        }

        /**
         * @inheriteddoc
         */
        override fun matchCore(values: IntArray, start:Int, size:Int): Long
        {
            var flag = 0L;
            for (i in 0 until size)
            {
                val `val` = values[start + i];
                if (match(`val`)) flag = flag or (1L shl i);
            }
            return flag;
        }

        /**
         * 设置指定索引的搜索范围。
         */
        operator fun set(index: Int,value: Boolean):Unit
        {
            if (index < bitSetFilter.staticCount)
            {
                bitSetFilter[index] = value;
            }
            else
            {
                hastSetFilter[index] = value;
            }
        }

        /**
         * @inheriteddoc
         */
        override fun add(index: Int):AbstractNumberSetFilter {
            // Updates in place; this is the final stage, so no further upgrade happens.
            this[index] = true;
            return this;
        }
    }
    //#endregion
}
