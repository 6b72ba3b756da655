/*
 * Caches the results of a string-to-element function by an int key: keys below 256 go in a fixed
 * array and larger keys in a HashMap. The first call for a key with its string computes and stores
 * the element, and later lookups by key alone read only the cache, so they need an earlier keyed
 * call.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.tools.Res

/**
 * 将数字映射为元素，映射到的元素不可以为null，否则将映射结果视为不存在。
 */
class NumberToElementMap<E>(private val mapFunc:(String)->E) {
    private val switchSize=0x100;
    private val arrayCache: Array<Any?> = arrayOfNulls<Any?>(switchSize);
    private val mapCache=HashMap<Int,E>();
    /**
     * 将数字映射为元素，不存在时由字符串计算并缓存。
     */
    fun map(number: Int, str: String): E
    {
        if (number < switchSize)
        {
            // A null from mapFunc is not distinguished from an empty slot, so it is recomputed on
            // every call.
            return (arrayCache[number] ?: run {
                val result=mapFunc(str)
                arrayCache[number] = result;
                result
            }).let { it as E }
        }
        else
        {
            return (mapCache[number]?:run {
                val result=mapFunc(str)
                mapCache[number] = result;
                result
            })
        }
    }
    /**
     * 将数字映射为元素。如果不存在，则抛出异常。
     */
    fun map(number: Int): E
    {
        // Looks in the same store that `map(number, str)` used for that key, and fails when
        // nothing was cached.
        val value = if (number < switchSize) arrayCache[number] else mapCache[number]
        if (value == null)
            throw Res.getRuntimeException(Res.numberToElementMapException_1, number)
        return value as E
    }
    /**
     * 直接将一个字符串映射为元素，不使用缓存。
     */
    fun map(str:String):E
    {
        return mapFunc(str);
    }
}
