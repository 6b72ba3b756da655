package kd.bos.olapServer2.collections

/**
 * The batch match checks size values starting at start and returns how many pass, as a Long.
 */
interface INumberSetFilter {
    /**
     * 过滤数值
     * @return 是否通过过滤
     */
    fun match(value:Int):Boolean

    /**
     * 过滤数值
     * @return 通过过滤的数量
     */
    fun match(values:IntArray,start:Int,size:Int):Long
}
