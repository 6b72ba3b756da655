/*
 * Caches an int-to-int mapping in a growable IntArray, where -1 marks a missing entry.
 * `map(number, str)` grows the array by doubling as needed and computes missing entries with
 * `mapFunc`. `set` and `map(number)` do not grow it, so they require a number already within the
 * current capacity.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.tools.Res

/**
 * 将一个连续范围内的数字映射为另外一个数字。范围必须在[0,MaxValue)之间，默认情况下，所有元素都映射为-1。
 */
class NumberToNumberMap(private val mapFunc:IMapFunction) {
    private var arrayCache:IntArray;

    companion object{
        private const val INITIAL_CAPACITY = 0x100;
    }

    /**
     * 构造一个映射缓存。
     */
    init{
        // Starts with 256 slots, all set to -1 so that every number begins as unmapped.
        val arrays = IntArray(INITIAL_CAPACITY)
        val length = arrays.size
        for (i in 0 until  length) arrays[i] = -1
        arrayCache=arrays
    }

    /**
     * 将指定的数字映射为另一个数字，不存在时由字符串计算并缓存。
     */
    fun map(number: Int, str: String):Int
    {
        require(0 <= number && number < Int.MAX_VALUE)
        if (number >= arrayCache.size)
        {
            // For example, with 256 slots and number 600 the capacity doubles to 512 and then to
            // 1024.
            val capacity = getNextCapacity(number);
            resize(capacity);
        }

        return getOrAdd(number, str);
    }

    /**
     * 将指定键值与相应的数值放进映射关系中。
     */
    operator fun set(number: Int, memIndex : Int):Unit
    {
        require(0 <= number && number < Int.MAX_VALUE)
        // Does not resize, so the number must already be below the array size.
        arrayCache[number] = memIndex
    }

    /**
     * 将数字映射为元素。如果不存在，则抛出异常。
     */
    fun map(number: Int):Int
    {
        require(0 <= number && number < Int.MAX_VALUE)
        val index = arrayCache[number];
        // A stored -1 counts as absent, so a mapping to -1 cannot be kept.
        if (index != -1)
            return index;

        throw Res.getRuntimeException(Res.numberToElementMapException_1, number)
    }

    /**
     * 直接将一个字符串映射为指定的数字，此内存无缓存。
     */
    fun  map (str:String):Int
    {
        return mapFunc.invoke(str);
    }

    private fun getNextCapacity(number:Int):Int
    {
        require(0 <= number && number < Int.MAX_VALUE)
        // Doubling runs in Long and is capped at Int.MAX_VALUE; because number is below that cap,
        // the loop always ends with a capacity above number.
        var newCapacity = arrayCache.size.toLong()
        //使用long类型，防止溢出
        while (newCapacity <= number) {
            //不能超过Int.MaxValue
            newCapacity = minOf(Int.MAX_VALUE.toLong(), newCapacity * 2)
        }

        return newCapacity.toInt()
    }

    private fun resize(capacity : Int)
    {
        require(capacity >= 0)
        try
        {
            // copyOf pads new slots with 0, so the loop below resets them to the -1 sentinel.
            val newArray=arrayCache.copyOf(capacity)
            for(i in arrayCache.size until capacity)
            {
                newArray[i]=-1;
            }
            arrayCache = newArray;
        }
        catch (ex:Throwable)
        {
            // Any failure here, such as running out of memory for a large capacity, is rethrown as
            // a not-supported exception that names the capacity.
            throw Res.getNotSupportedException(Res.commonException_11, capacity)
        }
    }

    private fun getOrAdd(number :Int, str : String):Int
    {
        require(number >= 0)
        val count = arrayCache[number];
        // A cached value is returned without calling mapFunc; a result of -1 is stored but still
        // counts as missing, so it is recomputed on every call.
        if (count != -1)
            return count;

        val result = mapFunc.invoke(str)
        arrayCache[number] = result

      return result
    }
}
