/*
 * Names index slots in a partition function's context array and reads them, giving null for a null
 * array or an out-of-range index.
 */
package kd.bos.olapServer2.metadata.partitions

object PartitionFunctionContextProperty {
    /**
     * 判定是否用于动态计算。bool.
     */
    const val DynamicCalcProperty = 0

    fun getContextValue(context: Array<Any?>?, propertyIndex: Int): Any? {
        if (context != null && propertyIndex in context.indices)
            return context[propertyIndex]
        return null
    }
}
